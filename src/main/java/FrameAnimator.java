/*
 * Steps one frame-based animation through the frames that AnimManager describes, looking up frame
 * durations and counts by animation id. A caller starts it with play, feeds elapsed milliseconds
 * to update each tick, and draws the current frame with draw. update moves at most one frame per
 * call and carries leftover time into the next frame. Without looping, playback stops on the last
 * frame, or on the first when reversed.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameAnimator {

	private int animationId = -1;
	private int frame;
	private int elapsed;
	private boolean active;
	private boolean playing;
	private boolean looping;
	private boolean reversed;

	public FrameAnimator() {
		animationId = -1;
		frame = 0;
		elapsed = 0;
		active = false;
		playing = false;
		looping = false;
		reversed = false;
	}

	public final void update(int delta) {
		if (!playing)
			return;

		elapsed += delta;
		int duration = AnimManager.getFrameDuration(animationId, frame);
		// The test is strictly greater: with a 100 ms frame, elapsed 90 plus a delta of 20 gives
		// 110, so the frame advances and nextFrame leaves 10 ms toward the next one.
		if (elapsed > duration) {
			if (reversed)
				previousFrame();
			else
				nextFrame();
		}
	}

	public final void nextFrame() {
		elapsed -= AnimManager.getFrameDuration(animationId, frame);
		if (elapsed < 0)
			elapsed = 0;
		frame++;
		if (frame >= AnimManager.getFrameCount(animationId)) {
			if (looping) {
				frame = 0;
			} else {
				frame = AnimManager.getFrameCount(animationId) - 1;
				playing = false;
			}
		}
	}

	public final void previousFrame() {
		elapsed -= AnimManager.getFrameDuration(animationId, frame);
		if (elapsed < 0)
			elapsed = 0;
		frame--;
		if (frame < 0) {
			if (looping) {
				frame = AnimManager.getFrameCount(animationId) - 1;
			} else {
				frame = 0;
				playing = false;
			}
		}
	}

	public void play(int animId, boolean reset, boolean loop) {
		// Restarting only on reset or a new id lets repeated calls with the same animation
		// continue from the current frame and time.
		if (reset || this.animationId != animId) {
			this.animationId = animId;
			if (reversed)
				frame = AnimManager.getFrameCount(this.animationId) - 1;
			else
				frame = 0;
			elapsed = 0;
		} else {
			if (frame >= AnimManager.getFrameCount(animationId))
				frame = 0;
			else if (frame < 0)
				frame = AnimManager.getFrameCount(animationId) - 1;
		}
		active = true;
		playing = true;
		looping = loop;
	}

	public final void draw(Graphics g, int xx, int yy, boolean flipH) {
		if (animationId >= 0)
			AnimManager.drawFrame(g, animationId, frame, xx, yy, flipH);
	}

	public final int getAnimation() {
		return animationId;
	}

	public final int getFrame() {
		return frame;
	}

	public final int getFrameCount() {
		return animationId == -1 ? 0 : AnimManager.getFrameCount(animationId);
	}

	public final boolean isPlaying() {
		return playing;
	}

	public final void setPlaying(boolean state) {
		playing = state;
	}

	public final void setFrame(int n) {
		frame = n;
	}
}
