/**
 * Text ids of the car table. cars.bin stores, for each text of a car, an index into CAR_TEXT:
 * index 0 is the dash of an empty field, 1 to 13 the makers and 14 to 26 the model names of cars
 * 0 to 12.
 */
public interface MenuConstants {
	/**
	 * Entry 0, text 78, is also the dash World shows when a track has no record.
	 */
	short[] CAR_TEXT = {
		78,
		283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295,
		296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308
	};
}
