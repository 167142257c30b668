# A new game: the story flags, then the first map
ST = 0
SMALL = 0
@32 "102.s"
