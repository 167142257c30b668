# The cliff: jump down ledge by ledge (left, fire or right for the lane of the next ledge)
MAP = 103
SMALL = 1
@33 "断崖"
@35 "/103.map"
@97 100 150 "d"
@34
