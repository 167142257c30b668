# Xiao Zhao offers the quest, pays its reward once its goal is reached, then follows the hero
q = @86 0
if q goto done
r = @84 0
if r goto reward
a = @82 0
if a goto busy
@80 0
a = @82 0
if a goto accepted
@38 "小昭" "那就算了。" ""
goto end
:accepted
@46 "铲除叛徒" "消灭两名明教叛徒，再回来找小昭。"
@130 2 "q0.s"
goto end
:busy
@38 "小昭" "叛徒还没有消灭干净。" ""
goto end
:reward
@83 0
@48 200 true
@51 0 2 true
:done
if PET == 1 goto end
@38 "小昭" "多谢相助，小昭愿意追随你。" ""
@99 1
PET = 1
:end
