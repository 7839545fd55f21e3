[playlist]
NumberOfEntries=1
File1={{BASE}}/1316/media/live.wav
Title1=Sample Radio
Version=2
