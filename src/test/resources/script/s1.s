# ScriptTest: a variable that the next script reads
COUNT = 2
