/*
 * DALVERIO.parser: the parse tree of a script, read with Rhino's own parser.
 */
DALVERIO.parser = {
    // Prints the tree, one node a line; a syntax error is Rhino's own
    dumpTree: function (source) {
        var root = new org.mozilla.javascript.Parser().parse(source, "", 1);
        print(String(root.debugPrint()).replace(/\n$/, ""));
    }
};
