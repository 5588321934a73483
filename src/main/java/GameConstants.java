/**
 * Game-wide constants, implemented by the classes that share the constant tables. It holds no
 * member yet: every constant the game reads lives in one of the other tables.
 */
public interface GameConstants {
}
