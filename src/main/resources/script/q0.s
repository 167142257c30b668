# Two traitors down: the quest is done, with its reward
@83 0
@48 200 true
@51 0 2 true
