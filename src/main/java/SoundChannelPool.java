/**
 * Tracks which SoundChannel holds each of the CHANNEL_COUNT slots, stamped from a rising counter
 * so that a lower stamp means an older assignment. findChannel picks a slot for a new sound of a
 * given MIME type, assign records and stamps a channel, and remove empties its slot. All three
 * lock the audio manager. The static methods read and set the manager's sound switch, and enabling
 * it flushes the manager's channels.
 */
public final class SoundChannelPool {
	public SoundChannel[] channels = new SoundChannel[GameLogic.CHANNEL_COUNT];
	public int[] stamps = new int[GameLogic.CHANNEL_COUNT];
	public int ageCounter;

	/**
	 * Example: the wav limit is 2, slots 0 and 1 hold wav, slot 2 is empty and reuse is true. At
	 * slot 1 the count reaches 2, so slot 2 is not returned and the result is the older of slots 0
	 * and 1.
	 */
	public final int findChannel(boolean reuse, String mimeType) {
		int oldestStamp = Integer.MAX_VALUE;
		int victimIndex = -1;
		int limitHit = 0;

		SoundChannel[] chans = this.channels;

		int oldestOfType = Integer.MAX_VALUE;
		int oldestOfTypeIndex = -1;
		short typeCount = 0;

		synchronized (GameLogic.audioManager()) {

			for (int i = 0; i < GameLogic.CHANNEL_COUNT; i++) {

				// empty slot: return it if allowed
				if (chans[i] == null) {
					// An empty slot is returned only while no earlier slot has pushed this type's
					// count to its limit.
					if (reuse && limitHit == 0) {
						return i;
					}
				} else if (chans[i].mimeType == mimeType) {
					typeCount++;
				}

				if (mimeType.equals("audio/midi")) {

					if (typeCount == GameController.getStep()) {
						limitHit = 1;
					}

				} else if (mimeType.equals("audio/x-wav")) {

					if (typeCount == GameLogic.getWavLimit()) {
						limitHit = 1;
					}

				} else if (mimeType.equals("audio/amr")) {

					if (typeCount == GameLogic.getAmrLimit()) {
						limitHit = 1;
					}
				}

				// oldest channel of same type
				if (chans[i] != null && chans[i].mimeType == mimeType) {

					if (stamps[i] < oldestOfType) {
						oldestOfType = stamps[i];
						oldestOfTypeIndex = i;
					}
				}

				// oldest overall
				if (stamps[i] < oldestStamp && limitHit == 0 && chans[i] != null) {

					oldestStamp = stamps[i];
					victimIndex = i;
				}
			}

			// Once the type limit is hit, the victim becomes the oldest channel of the same type
			// instead of the oldest overall.
			if (limitHit != 0) {
				victimIndex = oldestOfTypeIndex;
			}

			if (victimIndex != -1) {

				SoundChannel channel = chans[victimIndex];

				// Only monitor slot 0 is checked. A victim that owns the sound playing there is
				// reserved and returned, not released.
				for (int i = 0; i < 1; i++) {

					if (GameLogic.audioManager().slots[i].currentSound().owner == channel) {
						channel.reserve();
						return victimIndex;
					}
				}

				channel.release();
			}

			return victimIndex;
		}
	}

	public static void setEnabled(boolean enabled) {
		GameLogic.audioManager().soundEnabled = enabled;

		if (enabled) {
			GameLogic.audioManager().flushChannels();
		}
	}

	/**
	 * Sound counts as active while the music slot (monitor slot 0) holds a channel.
	 */
	public static boolean isActive() {
		return GameLogic.audioManager().slots[0].currentSound().owner != null;
	}

	public static boolean isEnabled() {
		return GameLogic.audioManager().soundEnabled;
	}

	public final void assign(SoundChannel channel, int index) {

		synchronized (GameLogic.audioManager()) {
			channels[index] = channel;
			stamps[index] = ageCounter++;
		}
	}

	public final void remove(SoundChannel channel) {

		synchronized (GameLogic.audioManager()) {

			for (int i = 0; i < GameLogic.CHANNEL_COUNT; i++) {

				if (channels[i] == channel) {
					channels[i] = null;
					break;
				}
			}
		}
	}

}
