# Yang Xiao keeps the shop
@44 "杨逍：要买些什么？" ["买东西", "卖东西", "离开"] true
c = @45
if c == 0 goto buy
if c == 1 goto sell
goto end
:buy
@58
goto end
:sell
@59
:end
