{"manifest":["SkipsAndTriggers2Execute.js"]}
