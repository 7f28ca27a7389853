/*
 * DALVERIO.packager: builds the outputs that a definition file lists, e.g.
 * [ { "file": "sample-min.js", "sources": ["one.js", "lib/two.js"], "compress": true } ]
 * Sources are read from DALVERIO.packDir and outputs written to DALVERIO.outputDir.
 */
DALVERIO.packager = function () {
};

DALVERIO.packager.prototype.loadDefinitionFile = function (file) {
    this.outputs = JSON.parse(DALVERIO.tools.readFile(file));
};

DALVERIO.packager.prototype.run = function () {
    for (var i = 0; i < this.outputs.length; i++) {
        var output = this.outputs[i], texts = [];
        for (var j = 0; j < output.sources.length; j++) {
            var source = new File(DALVERIO.packDir, output.sources[j]);
            if (!source.isFile()) {
                throw new Error("The file name \"" + source.getPath() + "\" was not found.");
            }
            if (DALVERIO.verbose) {
                print("Reading " + source.getPath());
            }
            texts.push(DALVERIO.tools.readFile(source.getPath()));
        }
        var text = texts.join("\n");
        if (output.compress) {
            if (!DALVERIO.scriptCompressor) {
                DALVERIO.load("dalverio.includes.scriptcompressor");
            }
            text = DALVERIO.scriptCompressor.compress(text);
        }
        var target = new File(DALVERIO.outputDir, output.file);
        if (DALVERIO.verbose) {
            print("Writing " + target.getPath());
        }
        var out = new BufferedWriter(new FileWriter(target));
        out.write(text);
        out.close();
    }
};
