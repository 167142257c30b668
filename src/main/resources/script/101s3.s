# Every enemy on the summit has fallen: the ending
@38 "张无忌" "光明顶之围已解。" ""
@131
