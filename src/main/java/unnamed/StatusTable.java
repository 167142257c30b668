package unnamed;

import java.util.Vector;

/**
 * The quest table. states holds one code per entry index: 0 available, 1 locked, 2 accepted,
 * 3 done (set on accepting a kind-0 quest, or by a script), 5 completed.
 */
public final class StatusTable {

	/* 声明状态，添加状态，移除状态 */
	public StatusEntry[] entries;

	public byte[] states;

	public Vector accepted;

	public final boolean isAvailable(int id) {
		if (states[id] == 0) {// 0-正常
			return true;
		}
		return false;
	}

	/**
	 * A duplicate id is ignored, so the first accepted quest for an entry wins.
	 */
	public final void accept(StatusEffect ef) {
		// 检查状态是否已经添加
		for (int i = 0; i < this.accepted.size(); i++) {
			StatusEffect se = (StatusEffect) this.accepted.elementAt(i);
			if (se.entry.id == ef.entry.id) {
				return;
			}
		}
		switch (ef.entry.kind) {
		case 0:
			this.states[ef.entry.id] = 3;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			this.states[ef.entry.id] = 2;
			break;
		}
		this.accepted.addElement(ef);
	}

	public final boolean isAccepted(int id) {
		for (int i = 0; i < this.accepted.size(); i++) {
			StatusEffect se = (StatusEffect) this.accepted.elementAt(i);
			if (se.entry.id == id) {
				return true;
			}
		}
		return false;
	}

	public final StatusEntry findEntry(int stateId) {
		for (int i = 0; i < this.entries.length; i++) {
			if (this.entries[i].id == stateId) {
				return this.entries[i];
			}
		}
		return null;
	}

	private void removeAccepted(int stateId) {
		for (int i = 0; i < this.accepted.size(); i++) {
			StatusEffect ef = (StatusEffect) this.accepted.elementAt(i);
			if (ef.entry.id == stateId) {
				this.accepted.removeElementAt(i);
				return;
			}
		}
	}

	public final boolean isDone(int stateID) {
		if (this.states[stateID] == 3) {
			return true;
		}
		return false;
	}

	public final boolean isCompleted(int stateID) {
		if (this.states[stateID] == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Marking a quest completed (5) removes it from the accepted list and then re-checks the rules
	 * that depend on completion.
	 */
	public final void markCompleted(int stateId) {
		this.states[stateId] = 5;

		removeAccepted(stateId);

		applyRules();
	}

	/**
	 * Only entries in state 1 change: rule 2 waits for its target to reach 5, rule 3 for all
	 * entries but the last.
	 */
	private void applyRules() {
		for (int i = 0; i < this.entries.length; i++) {
			if (this.states[i] == 1) {
				switch (this.entries[i].rule) {
				case 2:
					if (this.states[this.entries[i].targetId] == 5) {
						this.states[i] = 0;
					}
					break;
				case 3:
					if (allButLastCompleted()) {
						this.states[i] = 0;
					}
					break;
				}
			}
		}
	}

	public final void markDone(int stateId) {

		this.states[stateId] = 3;

	}

	/**
	 * Skips the last entry, so it can unlock once every earlier entry is in state 5.
	 */
	private boolean allButLastCompleted() {
		for (int i = 0; i < this.entries.length - 1; i++) {
			if (this.states[i] != 5) {
				return false;
			}
		}
		return true;
	}

}
