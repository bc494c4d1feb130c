[playlist]
NumberOfEntries=2
File1=http://live.example.com/radio2
Title1=Placeholder Stations One
Length1=-1
File2=http://live.example.com/radio3
Title2=Placeholder Stations Two
Length2=-1
Version=2
