/*
 * DALVERIO: what the includes share. The main sets isCompiled, verbose, packFile,
 * packDir, outputDir, path and sourcePath; each other include adds its own member.
 */
var DALVERIO = {
    // Loads an include by its class name, e.g. "dalverio.includes.parser"
    load: function (name) {
        if (DALVERIO.isCompiled) {
            loadClass(name);
        } else {
            load(DALVERIO.sourcePath + "includes/" + name.replace(/^.*\./, "") + ".js");
        }
    },
    tools: {
        readFile: function (path) {
            return readFile(path);
        }
    }
};
