# Bright Summit: enemies, the boss, and the way back west
from = MAP
MAP = 101
ST = 102
@33 "光明顶"
@35 "/101.map"
@96 11 201 "d" 200 200
@96 12 201 "l" 320 300
@96 13 204 "r" 150 420
@96 14 202 "u" 240 540
@107 1 20 "102.s"
# the hero is placed when he enters, not when a save made here is loaded
if from == 101 goto placed
@97 40 300 "r"
:placed
@34
@64 240 540 8 true
@73 1000
@65 8 false
@103 14 "u" 2 20
@52 "灭绝师太挡住了去路！"
