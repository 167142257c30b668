# Talking to Zhang Sanfeng: a choice decides what he says
@38 "张三丰" "无忌，光明顶上明教危在旦夕。" ""
@44 "你打算怎么做？" ["立刻上山", "再等等"] false
c = @45
if c == 0 goto go
@38 "张三丰" "也好，准备妥当再去。" ""
goto end
:go
@38 "张三丰" "向东走出总坛，就是光明顶。" ""
@39 "{fc=s2,bc=0}东边的出口通往光明顶。"
:end
