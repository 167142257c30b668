# A new game: the story flags and the map, the first skills, a coat and two spare swords, then the first map
ST = 0
SMALL = 0
PET = 0
MAP = 0
@62 0
@62 1
@62 4
@49 1
@49 0
@49 2
@32 "102.s"
