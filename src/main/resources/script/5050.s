# A fall with tries left: the cliff again
@32 "103.s"
