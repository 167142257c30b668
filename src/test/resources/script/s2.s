# ScriptTest: reads the last script's variable and an unknown one, waits for a dialogue, goes on
A = COUNT
B = NOBODY
if A >= 2 goto big
C = 1
goto next
:big
C = 0x10
:next
if @82 0 goto end
@38 "小昭" "她说：\"稍等。\"" ""
D = 1
@48 C false
:end
