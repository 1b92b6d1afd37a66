public final class Motion {
	public byte type;
	public int damage;
	public int energyCost;
	public boolean fixed;
	public boolean active;
	public byte group;

	/**
	 * Unlisted types, 3 among them, keep the previous energy cost, damage and fixed values while still
	 * becoming active.
	 */
	public final void setType(byte motionType, short power) {
		active = true;
		type = motionType;

		switch (type) {
			case 0:
				energyCost = 524288;
				damage = 12;
				fixed = true;
				break;
			case 1:
				energyCost = 524288;
				damage = 12;
				fixed = false;
				break;
			case 2:
			case 7:
			case 9:
			case 10:
			case 11:
				energyCost = 3932160;
				damage = 100;
				fixed = true;

				// Types 9 and 11 share the energy cost and damage of their group but are movable.
				if (type == 9 || type == 11)
					fixed = false;
				break;
			case 4:
			case 6:
			case 12:
				energyCost = 1966080;
				damage = 40;
				fixed = true;
				break;
			case 5:
			case 8:
			case 13:
				energyCost = 1966080;
				damage = 40;
				fixed = false;
				break;
			default:
				break;
		}
	}

	public final void setDamage(int amount) {
		damage = amount;
		// Damage never ends up below 8.
		if (damage <= 8) {
			damage = 8;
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
