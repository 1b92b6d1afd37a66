public final class Motion {
	public byte type;
	public int range;
	public int strength;
	public boolean fixed;
	public boolean active;
	public byte group;

	/**
	 * Unlisted types, 3 among them, keep the previous strength, range and fixed values while still
	 * becoming active.
	 */
	public final void setType(byte motionType, short power) {
		active = true;
		type = motionType;

		switch (type) {
			case 0:
				strength = 524288;
				range = 12;
				fixed = true;
				break;
			case 1:
				strength = 524288;
				range = 12;
				fixed = false;
				break;
			case 2:
			case 7:
			case 9:
			case 10:
			case 11:
				strength = 3932160;
				range = 100;
				fixed = true;

				// Types 9 and 11 share the strength and range of their group but are movable.
				if (type == 9 || type == 11)
					fixed = false;
				break;
			case 4:
			case 6:
			case 12:
				strength = 1966080;
				range = 40;
				fixed = true;
				break;
			case 5:
			case 8:
			case 13:
				strength = 1966080;
				range = 40;
				fixed = false;
				break;
			default:
				break;
		}
	}

	public final void setRange(int r) {
		range = r;
		// Range never ends up below 8.
		if (range <= 8) {
			range = 8;
		}
	}

	/**
	 * Type 3 and unknown types give 0, as do types 0 and 1.
	 */
	public static final int rangeFor(int motionType) {
		switch (motionType) {
			case 0:
			case 1:
				return 0;
			case 2:
			case 7:
			case 9:
			case 10:
			case 11:
				return 52400;
			case 4:
			case 5:
			case 6:
			case 8:
			case 12:
			case 13:
				return 26200;
			default:
				return 0;
		}
	}

	public final boolean isMovable() {
		if (!fixed) {
			return true;
		}

		return false;
	}

	public final void deactivate() {
		active = false;
	}
}
