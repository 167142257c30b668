# The town: the talking NPC, the way east; entering it saves the game
from = MAP
MAP = 102
SMALL = 0
@33 "明教总坛"
@35 "/102.map"
@96 1 1 "d" 120 140
@104 1 "npc1.s" 0
@96 2 2 "d" 300 140
@104 2 "npc2.s" 0
@96 3 3 "d" 360 300
@104 3 "npc3.s" 0
@107 28 14 "101.s"
@107 28 15 "101.s"
@107 1 15 "103.s"
# the hero is placed when he enters, not when a save made here is loaded
if from == 102 goto placed
@97 200 240 "d"
:placed
@34
@61 "明教总坛"
@88
