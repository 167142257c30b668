# Two traitors down: the quest's goal is reached; Xiao Zhao pays the reward when the hero comes back
@85 0
