{"newgmx":1,"gamecode":1,"zip":2.0,"files":["index.html","main.js"]}
