# The bottom of the cliff, or no tries left: back to town
SMALL = 0
@39 "你离开了断崖。"
@32 "102.s"
