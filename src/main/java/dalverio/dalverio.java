/*
 * Runs a command-line tool on the Rhino JavaScript runtime that packs several script files into
 * output files according to a definition file. It can also compress one script or print its parse
 * tree. One class serves both as the top-level script and as four script functions, and functionId
 * picks which body call runs. The top-level body (runScript) binds the helper functions and loads
 * the includes, which define the shared DALVERIO object. It then reads the command line from the
 * arguments name in scope and ends by calling the packager function. DALVERIO is the shared state:
 * later steps read the packFile, packDir and verbose values that earlier steps stored on it.
 */
package dalverio;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

public class dalverio extends NativeFunction implements Script {
    /**
     * Selects the body: 0 is the top-level script, 1 is quit, 2 is error(msg), 3 works out the
     * pack directory, and 4 runs the packager. Any other value runs the top-level script.
     */
    private int functionId;
    /**
     * Boxed index 2, used to read arguments[2] (the optional output file of -compress).
     */
    private static Integer twoObj = 2;

    /**
     * Makes a nested script function bound to scope. The init methods all call initScriptFunction
     * alike, so the branch matters only for readability, and id 1 reaches initQuit through the
     * default branch.
     */
    public dalverio(Scriptable scope, Context cx, int functionId) {
      this.functionId = functionId;
      switch (this.functionId) {
        case 2: initError(cx, scope); break;
        case 3:  initPackDir(cx, scope); break;
        case 4:  initRunPackager(cx, scope); break;
        default: initQuit(cx, scope); break;
      }
    }
    
    /**
     * Top-level script instance with no scope bound yet; runScript binds its variables through
     * initScript when it runs.
     */
    public dalverio() {
      this.functionId = 0;
    }
    
    /**
     * Hands the command-line strings to Rhino's runner, which sets up a global scope and executes
     * this script through exec.
     */
    public static void main(String[] args) {
      OptRuntime.main(new dalverio(), args); }
    
    /**
     * The top-level script runs as a call whose this object is the scope itself, with no
     * arguments.
     */
    public final Object exec(Context cx, Scriptable scope) { 
        return call(cx, scope, scope, null); 
    }
      
    @Override
    public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) 
    {
        // Without an active top call, doTopCall sets one up and calls back into this method, so
        // the switch below always runs inside a top call.
        if(!ScriptRuntime.hasTopCall(cx))
            return ScriptRuntime.doTopCall(this, cx, scope, thisObj, args); 
        switch (this.functionId) {
        case 1:  return quitFunction(this, cx, scope, thisObj, args);
        case 2: return errorFunction(this, cx, scope, thisObj, args);
        case 3:  return packDirFunction(this, cx, scope, thisObj, args);
        case 4:  return runPackagerFunction(this, cx, scope, thisObj, args);
        default: return runScript(this, cx, scope, thisObj, args);} }
      
    @Override
    public int getLanguageVersion() { return 0; }
      
    @Override
    public String getFunctionName(){ 
         switch (this.functionId) {
             case 1: return ""; 
             case 2:  return "error";
             case 3:  return ""; 
             case 4:  return ""; 
             default: return "";
         } 
     }
      
    @Override
     public int getParamCount(){ 
         switch (this.functionId) {
             case 1: return 0; 
             case 2:  return 1;
             case 3:  return 0; 
             case 4:  return 0; 
             default: return 0;
         } 
     }
      
    /**
     * The top-level script has eight names (isCompiled at index 0 and then the seven below); each
     * function body has at most its single parameter or local.
     */
    @Override
    public int getParamAndVarCount(){ 
        switch (this.functionId) {
            case 1: return 0; 
            case 2:  return 1;
            case 3:  return 1; 
            case 4:  return 1; 
            default: return 8;
        } 
    }
      
    @Override
    public String getParamOrVarName(int index){ 
        switch (this.functionId) {
           case 1: return null; 
           case 2:  return "msg";
           case 3:  return "packFile"; 
           case 4:  return "packager"; 
           default: 
              // Index 0, and any index outside 1 to 7, maps to isCompiled.
              switch (index)
              {
              case 1: return "command";
              case 2: return "resource";
              case 3: return "quit";
              case 4: return "packagerPath";
              case 5: return "error";
              case 6: return "compressed";
              case 7: return "out";
              }
              return "isCompiled";
        } 
    }
      
    @Override
    public String getEncodedSource(){ 
        switch (this.functionId) { 
            case 1: return ""
                .substring(513,542);
            case 2: return ""
                .substring(1312,1370);
            case 3: return ""
                .substring(2239,2424);
            case 4: return ""
                .substring(2533,2919);
            default: return ""
                .substring(0,2925);
        }
    }
      
    @Override
     public boolean getParamOrVarConst(int index){ 
         switch (this.functionId) { 
            case 1:   return false;
            case 2:  return false;
            case 3:   return false;
            case 4:  return false;
            default: 
               switch (index)
               {
                case 1: return false;
                case 2: return false;
                case 3: return false;
                case 4: return false;
                case 5: return false;
                case 6: return false;
                case 7: return false;
               }
               return false;
         } 
     }

    private static Object runScript(dalverio script, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Declares the script's top-level variables in scope before any of them is assigned.
        ScriptRuntime.initScript(script, thisObj, cx, scope, false);
        // Binds error as a declared function (id 2) up front, so the usage check and packDir can
        // call it by name.
        OptRuntime.initFunction(new dalverio(scope, cx, 2), 1, scope, cx);
        // Imports System, File, BufferedWriter and FileWriter so that later code, including quit's
        // System.exit and packDir's new File, can find them by short name.
        OptRuntime.callName(new Object[]{ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "org"), "mozilla", cx, scope), "javascript", cx, scope)}, "importPackage", cx, scope);
        OptRuntime.callName(new Object[]{ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "java"), "lang", cx, scope), "System", cx, scope)}, "importClass", cx, scope);
        OptRuntime.callName(new Object[]{ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "java"), "io", cx, scope), "File", cx, scope)}, "importClass", cx, scope);
        OptRuntime.callName(new Object[]{ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "java"), "io", cx, scope), "BufferedWriter", cx, scope)}, "importClass", cx, scope);
        OptRuntime.callName(new Object[]{ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "java"), "io", cx, scope), "FileWriter", cx, scope)}, "importClass", cx, scope);
        // Starts as true; the Class.forName probe below turns it false when it throws.
        ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "isCompiled"), Boolean.TRUE, cx, scope, "isCompiled");
        // Default command text for the usage message; the compiled branch overwrites it.
        ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "command"), "java -jar js.jar dalverio.js", cx, scope,
                "command");
        // Stores the URL string of the location Rhino's org.mozilla.javascript package was loaded
        // from. Each getPropFunctionAndThis call stores its this object, which the following
        // lastStoredScriptable reads, so nothing may be called between the two.
        ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "resource"),
                OptRuntime.callProp0(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(OptRuntime.callName(new Object[]{ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "org"), "mozilla", cx, scope), "javascript", cx, scope), "Parser", cx, scope)},
                "JavaAdapter", cx, scope), "class", cx, scope), "getResource", cx, scope),
                ScriptRuntime.lastStoredScriptable(cx), "/org/mozilla/javascript", cx, scope), "toString",
                cx, scope), cx, scope, "resource");
        // The catch block reassigns scope, so the original scope is kept here to build the catch
        // scope from.
        Scriptable savedScope = scope;
        // The compiled packager class is only present when running from the packaged jar
        try {
            // Its result is ignored; the call matters only for whether it throws a
            // JavaScript-level error.
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    scope, "java"), "lang", cx, scope), "Class", cx, scope), "forName", cx, scope),
                    ScriptRuntime.lastStoredScriptable(cx), "dalverio.dalverio", cx, scope);
        } catch (JavaScriptException | EvaluatorException | EcmaError e) {
            // Entering the catch scope mirrors a JavaScript catch block. bind finds the outer
            // isCompiled variable, so the false value lands in the script's own variable.
            Scriptable catchScope = ScriptRuntime.enterWith(ScriptRuntime.newCatchScope(e, null, "", cx, savedScope), cx,
                    savedScope);
            ScriptRuntime.setName(ScriptRuntime.bind(cx, catchScope, "isCompiled"), Boolean.FALSE, cx, catchScope,
                    "isCompiled");
            // Returns to the scope that was current before the catch scope was entered.
            scope = ScriptRuntime.leaveWith(catchScope);
        }
        if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, scope, "isCompiled"))) {
            // Derive the packager root directory from the Rhino jar location
            ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "packagerPath"),
                    OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx,
                    scope, "resource"), "replaceFirst", cx, scope), ScriptRuntime.lastStoredScriptable(cx),
                    "^jar:", "", cx, scope), "replaceFirst", cx, scope),
                    ScriptRuntime.lastStoredScriptable(cx), "/js.jar!/org/mozilla/javascript$", "", cx,
                    scope), "replaceAll", cx, scope), ScriptRuntime.lastStoredScriptable(cx),
                    "_dev.{1}_thirdparty.{1}rhino", "", cx, scope), cx, scope, "packagerPath");
            // Example trace: a resource of
            // jar:file:/work/_dev/_thirdparty/rhino/js.jar!/org/mozilla/javascript first loses
            // jar:. It then loses the trailing /js.jar!/org/mozilla/javascript. The replaceAll
            // then removes _dev/_thirdparty/rhino, because each .{1} matches the single separator
            // character. That leaves file:/work/, so this loads
            // file:/work/_source/includes/dalverio.js, which defines DALVERIO.
            OptRuntime.callName(new Object[]{ScriptRuntime.add(ScriptRuntime.name(cx, scope, "packagerPath"),
                    "_source/includes/dalverio.js")}, "load", cx, scope);
            ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "path",
                    ScriptRuntime.name(cx, scope, "packagerPath"), cx);
            ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "sourcePath",
                    ScriptRuntime.add(ScriptRuntime.name(cx, scope, "packagerPath"), "_source/"), cx);
        } else {
            // Rebinds quit to the id 1 function, which calls System.exit(0), so every quit in this
            // mode ends the JVM with status 0, including the error path.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "quit"), new dalverio(scope, cx, 1),
                    cx, scope, "quit");
            // Loads the main include as a class, which defines DALVERIO in this branch.
            OptRuntime.callName(new Object[]{"dalverio.includes.dalverio"}, "loadClass", cx, scope);
            // indexOf returns -1 when .exe is absent, so a plain jar run gets the java -jar
            // dalverio.jar command text.
            if (ScriptRuntime.eq(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx,
                    scope, "resource"), "indexOf", cx, scope), ScriptRuntime.lastStoredScriptable(cx),
                    ".exe", cx, scope), OptRuntime.minusOneObj)) {
                ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "command"), "java -jar dalverio.jar",
                        cx, scope, "command");
            } else {
                ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "command"), "dalverio.exe", cx, scope,
                        "command");
            }
        }
        // A missing or empty first argument is falsy, so running with no arguments prints the same
        // usage text as -help. Because error prints and then calls quit, nothing past this point
        // runs in that case when quit exits.
        if (!ScriptRuntime.toBoolean(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                OptRuntime.zeroObj, cx, scope))
                || ScriptRuntime.eq(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                OptRuntime.zeroObj, cx, scope), "-help")
                || ScriptRuntime.eq(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                OptRuntime.zeroObj, cx, scope), "/?")) {
            OptRuntime.callName(new Object[]{ScriptRuntime.add((Object) ScriptRuntime.add((Object) ScriptRuntime.add((Object) ScriptRuntime.add("\nUsage: ",
                    ScriptRuntime.name(cx, scope, "command")), " sample.pack [-v]"),
                    "\n\n -v    Show the files being worked on as DalveRio is running."),
                    "\n       Display detailed exception information when an error occurs.")}, "error", cx, scope);
        }
        // Must follow the branch above, because DALVERIO exists only after one of the includes has
        // been loaded.
        ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "isCompiled",
                ScriptRuntime.name(cx, scope, "isCompiled"), cx);
        // Example: for sample.pack -v the length is 2, and element 2 - 1 = 1 is -v, so verbose is
        // set. A lone -v has length 1, fails the 1 < length test, and is later taken as the pack
        // file name.
        Object argumentsLength = ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "arguments"), "length",
                cx, scope);
        // The verbose flag is taken from the last argument
        if (ScriptRuntime.cmp_LT(OptRuntime.oneObj, argumentsLength)
                && (ScriptRuntime.eq(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                OptRuntime.wrapDouble(ScriptRuntime.toNumber(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "arguments"), "length", cx, scope)) - ScriptRuntime.toNumber(OptRuntime.oneObj)), cx,
                scope), "-v") || ScriptRuntime.eq(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope,
                "arguments"),
                OptRuntime.wrapDouble(ScriptRuntime.toNumber(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                scope, "arguments"), "length", cx, scope)) - ScriptRuntime.toNumber(OptRuntime.oneObj)), cx,
                scope), "--verbose"))) {
            ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "verbose", OptRuntime.oneObj,
                    cx);
        }
        // The first argument chooses the mode: -dump, -compress or -test (which is honoured only
        // outside the compiled mode). Anything else is treated as the pack definition file.
        if (!ScriptRuntime.eq(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                OptRuntime.zeroObj, cx, scope), "-dump")) {
            if (!ScriptRuntime.eq(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                    OptRuntime.zeroObj, cx, scope), "-compress")) {
                // In compiled mode -test fails this test and falls through, to be handled as a
                // pack file named -test.
                if (ScriptRuntime.eq(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                        OptRuntime.zeroObj, cx, scope), "-test")
                        && !ScriptRuntime.toBoolean(ScriptRuntime.name(cx, scope, "isCompiled"))) {
                    OptRuntime.callName(new Object[]{ScriptRuntime.add(ScriptRuntime.name(cx, scope,
                            "packagerPath"), "/test/test.js")}, "load", cx, scope);
                    OptRuntime.callName0("quit", cx, scope);
                }
            } else {
                // Reads the file named by arguments[1] through DALVERIO.tools and compresses its
                // text with the scriptcompressor include.
                OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "DALVERIO"),
                        "load", cx, scope), ScriptRuntime.lastStoredScriptable(cx),
                        "dalverio.includes.scriptcompressor", cx, scope);
                ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "compressed"),
                        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                        scope, "DALVERIO"), "scriptCompressor", cx, scope), "compress", cx, scope),
                        ScriptRuntime.lastStoredScriptable(cx),
                        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                        scope, "DALVERIO"), "tools", cx, scope), "readFile", cx, scope),
                        ScriptRuntime.lastStoredScriptable(cx),
                        ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"), OptRuntime.oneObj,
                        cx, scope), cx, scope), cx, scope), cx, scope, "compressed");
                // An optional second file argument receives the compressed output
                if (ScriptRuntime.toBoolean(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                        twoObj, cx, scope))) {
                    // FileWriter creates or overwrites the named file; close flushes the buffered
                    // text, which is written without a trailing newline.
                    ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "out"),
                            ScriptRuntime.newObject(ScriptRuntime.name(cx, scope, "BufferedWriter"), cx,
                            scope,
                            new Object[]{ScriptRuntime.newObject(ScriptRuntime.name(cx, scope, "FileWriter"),
                            cx, scope,
                            new Object[]{ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"),
                            twoObj, cx, scope)})}), cx, scope, "out");
                    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "out"),
                            "write", cx, scope), ScriptRuntime.lastStoredScriptable(cx),
                            ScriptRuntime.name(cx, scope, "compressed"), cx, scope);
                    OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "out"), "close", cx, scope);
                }
                // The compressed text is always printed as well, whether or not it was also
                // written to a file.
                OptRuntime.callName(new Object[]{ScriptRuntime.name(cx, scope, "compressed")}, "print", cx,
                        scope);
                OptRuntime.callName0("quit", cx, scope);
            }
        } else {
            // Parses the file named by arguments[1] with the parser include and prints its tree
            // through dumpTree.
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "DALVERIO"),
                    "load", cx, scope), ScriptRuntime.lastStoredScriptable(cx), "dalverio.includes.parser",
                    cx, scope);
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    scope, "DALVERIO"), "parser", cx, scope), "dumpTree", cx, scope),
                    ScriptRuntime.lastStoredScriptable(cx),
                    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    scope, "DALVERIO"), "tools", cx, scope), "readFile", cx, scope),
                    ScriptRuntime.lastStoredScriptable(cx),
                    ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"), OptRuntime.oneObj,
                    cx, scope), cx, scope), cx, scope);
            OptRuntime.callName0("quit", cx, scope);
        }
        // The pack file name is stored before packDir runs, because packDir reads it from
        // DALVERIO.
        ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "packFile",
                ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, scope, "arguments"), OptRuntime.zeroObj,
                cx, scope), cx);
        // Calls the id 3 function once and stores the returned directory. If the file is missing,
        // error quits here, before the packager include is loaded.
        ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "packDir",
                OptRuntime.call0(ScriptRuntime.getValueFunctionAndThis(new dalverio(scope, cx, 3), cx),
                ScriptRuntime.lastStoredScriptable(cx), cx, scope), cx);
        // Output files are placed beside the definition file, just as the sources are.
        ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "outputDir",
                ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "DALVERIO"), "packDir", cx,
                scope), cx);
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "DALVERIO"), "load",
                cx, scope), ScriptRuntime.lastStoredScriptable(cx), "dalverio.includes.packager", cx,
                scope);
        // Runs the id 4 function, whose own handler catches packaging errors and reports them.
        return OptRuntime.call0(ScriptRuntime.getValueFunctionAndThis(new dalverio(scope, cx, 4), cx),
                ScriptRuntime.lastStoredScriptable(cx), cx, scope);
    }

    /**
     * Reads System from the scope the function was defined in, which the importClass call in
     * runScript has filled. The exit status is always 0.
     */
    private static Object quitFunction(dalverio function, Context cx, Scriptable scope,
            Scriptable thisObj, Object[] args) {
        Scriptable parentScope = function.getParentScope();
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, "System"),
                "exit", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.zeroObj, cx,
                parentScope);
        return Undefined.instance;
    }

    private final void initQuit(Context cx, Scriptable scope) {
        initScriptFunction(cx, scope);
    }

    private static Object errorFunction(dalverio function, Context cx, Scriptable scope,
            Scriptable thisObj, Object[] args) {
        Scriptable parentScope = function.getParentScope();
        // Pads a call made with no arguments so that msg becomes undefined rather than indexing
        // past the array.
        if (args.length < 1) {
            args = ScriptRuntime.padArguments(args, 1);
        }
        Object msg = args[0];
        // Prints the message followed by an empty line, then quits; callers rely on it not
        // returning when quit exits.
        OptRuntime.callName(new Object[]{msg}, "print", cx, parentScope);
        OptRuntime.callName(new Object[]{""}, "print", cx, parentScope);
        OptRuntime.callName0("quit", cx, parentScope);
        return Undefined.instance;
    }

    private final void initError(Context cx, Scriptable scope) {
        initScriptFunction(cx, scope);
    }

    /**
     * Returns the directory that holds DALVERIO.packFile, as given on the command line.
     */
    private static Object packDirFunction(dalverio function, Context cx, Scriptable scope,
            Scriptable thisObj, Object[] args) {
        Scriptable parentScope = function.getParentScope();
        Object packFile = ScriptRuntime.newObject(ScriptRuntime.name(cx, parentScope, "File"), cx, parentScope,
                new Object[]{ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, parentScope, "DALVERIO"),
                "packFile", cx, parentScope)});
        // isFile is false both for a missing path and for a directory, and either case ends the
        // run through error.
        if (!ScriptRuntime.toBoolean(OptRuntime.callProp0(packFile, "isFile", cx, parentScope))) {
            OptRuntime.callName(new Object[]{ScriptRuntime.add((Object) ScriptRuntime.add("The file name \"",
                    ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, parentScope, "DALVERIO"), "packFile",
                    cx, parentScope)), "\" was not found.")}, "error", cx, parentScope);
        }
        Object parent = OptRuntime.callProp0(packFile, "getParent", cx, parentScope);
        // getParent returns null for a bare file name, so the current directory is used. Example:
        // sample.pack gives ./, and p/sample.pack gives p.
        if (!ScriptRuntime.toBoolean(parent)) {
            parent = "./";
        }
        return parent;
    }

    private final void initPackDir(Context cx, Scriptable scope) {
        initScriptFunction(cx, scope);
    }

    /**
     * Builds a DALVERIO.packager, loads the definition file into it and runs it, turning any
     * script error into a printed report and a quit.
     */
    private static Object runPackagerFunction(dalverio function, Context cx, Scriptable scope,
            Scriptable thisObj, Object[] args) {
        // The activation scope holds the local packager variable; it is entered here and always
        // exited in the finally block.
        Scriptable activation = ScriptRuntime.createFunctionActivation(function, function.getParentScope(), args);
        ScriptRuntime.enterActivationFunction(cx, activation);
        try {
            try {
                // DALVERIO.packager is used as a constructor with no arguments; the include that
                // defines it has been loaded just before this function is called.
                ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "packager"),
                        ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, activation,
                        "DALVERIO"), "packager", cx, activation), cx, activation, ScriptRuntime.emptyArgs), cx,
                        activation, "packager");
                OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, activation,
                        "packager"), "loadDefinitionFile", cx, activation),
                        ScriptRuntime.lastStoredScriptable(cx),
                        ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, activation, "DALVERIO"), "packFile",
                        cx, activation), cx, activation);
                OptRuntime.callProp0(ScriptRuntime.name(cx, activation, "packager"), "run", cx, activation);
            } catch (JavaScriptException | EvaluatorException | EcmaError e) {
                // Wraps the caught error in a catch scope, so the error object can be read as a
                // script value below.
                Scriptable catchScope = ScriptRuntime.enterWith(ScriptRuntime.newCatchScope(e, null, "", cx, activation),
                        cx, activation);
                // In verbose mode print the underlying stack trace instead of the message
                if (ScriptRuntime.toBoolean(ScriptRuntime.getObjectPropNoWarn(ScriptRuntime.name(cx, catchScope,
                        "DALVERIO"), "verbose", cx))) {
                    // Rhino errors carry rhinoException and wrapped Java errors carry
                    // javaException. Whichever is defined has its stack trace printed, and then
                    // the run quits.
                    if (ScriptRuntime.eq(ScriptRuntime.typeof(ScriptRuntime.getObjectPropNoWarn(ScriptRuntime.name(cx,
                            catchScope, ""), "rhinoException", cx)), "undefined")) {
                        if (!ScriptRuntime.eq(ScriptRuntime.typeof(ScriptRuntime.getObjectPropNoWarn(ScriptRuntime.name(cx,
                                catchScope, ""), "javaException", cx)), "undefined")) {
                            OptRuntime.callProp0(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, catchScope,
                                    ""), "javaException", cx, catchScope), "printStackTrace", cx,
                                    catchScope);
                            OptRuntime.callName0("quit", cx, catchScope);
                        }
                    } else {
                        OptRuntime.callProp0(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, catchScope, ""),
                                "rhinoException", cx, catchScope), "printStackTrace", cx, catchScope);
                        OptRuntime.callName0("quit", cx, catchScope);
                    }
                }
                // Reached when verbose is off, or when neither property is defined: prints a blank
                // line, then the error's string form through error, which quits.
                OptRuntime.callName(new Object[]{""}, "print", cx, catchScope);
                OptRuntime.callName(new Object[]{ScriptRuntime.name(cx, catchScope, "")}, "error", cx,
                        catchScope);
                ScriptRuntime.leaveWith(catchScope);
            }
            return Undefined.instance;
        } finally {
            // Balances enterActivationFunction on every exit path, including an exception thrown
            // from the catch block.
            ScriptRuntime.exitActivationFunction(cx);
        }
    }

    private final void initRunPackager(Context cx, Scriptable scope) {
        initScriptFunction(cx, scope);
    }
}
