/*
 * An equipment instance built from an item key that keeps only one special bonus, chosen in a
 * fixed priority order, and builds its display text from the key's stat bonuses. getDescription
 * gives the name wrapped in a colour tag picked by bonus type. save and load use the same field
 * order; load rebuilds the item from equipKeys by id, then overwrites its bonus fields and text
 * from the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Equipment {
	public ItemKey template;

	public byte bonusType;

	public byte burnChance;// 点燃几率
	public short burnDuration;// 点燃持续时间
	public short burnAmount;// 点燃每秒扣血量

	public byte freezeChance;// 冰冻几率
	public short freezeDuration;// 冰冻持续时间

	public byte poisonChance;// 毒伤几率
	public short poisonDuration;// 毒伤持续时间
	public short poisonAmount;// 毒伤每秒扣血量

	public byte strikeChance;// 1.5倍攻击力一击的几率
	public byte lifestealPct;

	public String description;

	public boolean equipped;// 是否装备上的

	/** Set once soul stones have raised the bonus to its cap. */
	public boolean maxed;

	public Equipment(ItemKey template) {
		this.template = template;
		// Priority runs strike, lifesteal, poison, freeze, burn, so a key with both poison and
		// burn chances keeps only poison, with bonusType 3.
		if (template.strikeChance > 0) {
			this.bonusType = 4;
			this.strikeChance = template.strikeChance;
		} else if (template.lifestealPct > 0) {
			this.bonusType = 5;
			this.lifestealPct = template.lifestealPct;
		} else if (template.poisonChance > 0) {
			this.bonusType = 3;
			this.poisonChance = template.poisonChance;
			this.poisonDuration = template.poisonDuration;
			this.poisonAmount = template.poisonAmount;
		} else if (template.freezeChance > 0) {
			this.bonusType = 2;
			this.freezeChance = template.freezeChance;
			this.freezeDuration = template.freezeDuration;
		} else if (template.burnChance > 0) {
			this.bonusType = 1;
			this.burnChance = template.burnChance;
			this.burnDuration = template.burnDuration;
			this.burnAmount = template.burnAmount;
		} else {
			this.bonusType = 0;
		}

		buildDescription();
	}

	// region 功能
	public final String getDescription() {
		// The colour tag number is the bonusType itself, from s0 for none to s5 for lifesteal.
		if (bonusType == 4) {
			return "{fc=s4,bc=0}" + this.template.name + "{default}";
		} else if (bonusType == 5) {
			return "{fc=s5,bc=0}" + this.template.name + "{default}";
		} else if (bonusType == 3) {
			return "{fc=s3,bc=0}" + this.template.name + "{default}";
		} else if (bonusType == 2) {
			return "{fc=s2,bc=0}" + this.template.name + "{default}";
		} else if (bonusType == 1) {
			return "{fc=s1,bc=0}" + this.template.name + "{default}";
		} else {
			return "{fc=s0,bc=0}" + this.template.name + "{default}";
		}
	}

	public final void buildDescription() {
		// Stat bonuses are appended first, followed by one special line in the same priority as
		// the constructor. For example, poison chance 10, duration 3 and amount 5 adds
		// ",10%的几率在3秒内毒伤敌人，每秒毒伤5点的体力。".
		StringBuffer sb = new StringBuffer(this.template.description);
		if (this.template.attackBonus > 0) {
			sb.append(new StringBuffer(",臂力+").append(this.template.attackBonus)
					.toString());
		}
		if (this.template.defenseBonus > 0) {
			sb.append(new StringBuffer(",根骨+").append(this.template.defenseBonus)
					.toString());
		}
		if (this.template.hpBonus > 0) {
			sb.append(new StringBuffer(",体力+")
					.append(this.template.hpBonus).toString());
		}
		if (this.template.mpBonus > 0) {
			sb.append(new StringBuffer(",灵力+")
					.append(this.template.mpBonus).toString());
		}
		if (this.template.parryBonus > 0) {
			sb.append(new StringBuffer(",迅敏+")
					.append(this.template.parryBonus).toString());
		}
		if (this.strikeChance > 0) {
			sb.append(new StringBuffer(",").append(this.strikeChance)
					.append("%的几率发出1.5倍攻击力的一击。").toString());
		} else if (this.lifestealPct > 0) {
			sb.append(new StringBuffer(",每次攻击吸取")
					.append(this.lifestealPct).append("%的体力。").toString());
		} else if (this.poisonChance > 0) {
			sb.append(new StringBuffer(",").append(this.poisonChance)
					.append("%的几率在").append(this.poisonDuration)
					.append("秒内毒伤敌人，每秒毒伤")
					.append(this.poisonAmount).append("点的体力。").toString());
		} else if (this.freezeChance > 0) {
			sb.append(new StringBuffer(",").append(this.freezeChance)
					.append("%的几率冰冻敌人").append(this.freezeDuration)
					.append("秒。").toString());
		} else if (this.burnChance > 0) {
			sb.append(new StringBuffer(",").append(this.burnChance)
					.append("%的几率在").append(this.burnDuration)
					.append("秒内灼烧敌人，每秒灼伤")
					.append(this.burnAmount).append("点的体力。").toString());
		}
		this.description = sb.toString();
	}
	// endregion

	public final void save(DataOutputStream dos) throws IOException {
		try {
			// The id is written as a byte and is read back as the index into GameConfig.equipKeys.
			dos.writeByte(this.template.id);

			dos.writeByte(this.bonusType);

			dos.writeByte(this.burnChance);
			dos.writeShort(this.burnDuration);
			dos.writeShort(this.burnAmount);

			dos.writeByte(this.freezeChance);
			dos.writeShort(this.freezeDuration);

			dos.writeByte(this.poisonChance);
			dos.writeShort(this.poisonDuration);
			dos.writeShort(this.poisonAmount);

			dos.writeByte(this.strikeChance);
			dos.writeByte(this.lifestealPct);

			// The text is stored in full, so the loaded item shows the saved wording rather than
			// one rebuilt from its key.
			dos.writeUTF(this.description);

			dos.writeBoolean(this.equipped);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("save Equip Error");
			throw e;
		}
	}

	public static Equipment load(DataInputStream dis) throws IOException {
		Equipment result = null;
		try {
			byte equipID = dis.readByte();
			// The constructor fills in a bonus and description from the key; the reads below
			// replace all of them.
			result = new Equipment(GameConfig.equipKeys[equipID]);

			result.bonusType = dis.readByte();

			result.burnChance = dis.readByte();
			result.burnDuration = dis.readShort();
			result.burnAmount = dis.readShort();

			result.freezeChance = dis.readByte();
			result.freezeDuration = dis.readShort();

			result.poisonChance = dis.readByte();
			result.poisonDuration = dis.readShort();
			result.poisonAmount = dis.readShort();

			result.strikeChance = dis.readByte();
			result.lifestealPct = dis.readByte();

			result.description = dis.readUTF();

			result.equipped = dis.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("read Equip Error");
			throw e;
		}
		return result;
	}
}
