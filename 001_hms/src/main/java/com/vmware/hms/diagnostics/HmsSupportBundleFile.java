/*
 * Builds an HMS support bundle. Log folders and .log files are tarred and gzipped into
 * bundle.tar.gz under a per-id folder, and a root script then adds an embedded HBR bundle.
 * Options.WithId derives the folders from a support root and an id, and its check() validates and
 * creates the bundle folder before any shell work. Generator runs the external commands through
 * ShellCommand, records results in CreationInfo, and folds check failures into a negative grand
 * exit code. Static helpers build and parse client-facing bundle ids, and main runs the whole flow
 * as a command-line tool.
 */
package com.vmware.hms.diagnostics;

import com.vmware.jvsl.util.ShellCommand;
import com.vmware.jvsl.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class HmsSupportBundleFile {

    public static final String SUDO = "/usr/bin/sudo";
    public static final String EMBEDED_HBR_SUPPORTBUNDLE_SCRIPT = "/usr/bin/hbrsrv-support-bundle.sh";
    /**
     * Absolute directories added to every tar run next to the given logs folder; tar's
     * --ignore-failed-read keeps missing ones from failing the run.
     */
    private static final List<String> LOG_DIRS_TO_COLLECT = Arrays.asList(
            "/opt/vmware/var/log",
            "/opt/vmware/support/logs/dr",
            "/opt/vmware/support/logs/drconfigui",
            "/opt/vmware/support/logs/envoy",
            "/opt/vmware/support/logs/dr-client",
            "/opt/vmware/support/logs/dr-client-plugin",
            "/var/log/vmware/dr-rest",
            "/var/log/vmware/fileintegrity"
    );

    /**
     * Holds the logs folder and support root both as the given strings and as File objects built
     * once in the constructor, so relative names resolve against the process working directory
     * when used.
     */
    public static class Options {

        /**
         * Adds a bundle id, from which the bundle folder (supportRoot/id) and the target archive
         * (bundleFolder/bundle.tar.gz) are derived; e.g. root /hms/support-bundles and id
         * HSB-hms-<uuid> give /hms/support-bundles/HSB-hms-<uuid>/bundle.tar.gz.
         */
        public static class WithId extends Options implements Cloneable {
            public final String id;

            public final File bundleFolder;
            public final File bundleFile;

            public WithId(String supportFolderName, String logFolderName, String id) {
                super(supportFolderName, logFolderName);
                this.id = id;
                this.bundleFolder = new File(supportFolderName, id);
                this.bundleFile = new File(bundleFolder, "bundle.tar.gz");
            }

            /**
             * Rebuilds from the three strings instead of copying fields, so the derived File
             * objects are recomputed and each BundleGenerationResult gets its own instance.
             */
            @Override
            public WithId clone() {
                return new WithId(supportFolderName, logFolderName, id);
            }

            /**
             * Results of check(); each flag is set independently, so several problems can be
             * reported at once.
             */
            public static class Checks {
                boolean logsFolderNotAFolder = false;
                boolean failedToCreateBundleFolder = false;
                boolean existsBundleFile = false;
                boolean existsBundleFoler = false;

                /**
                 * existsBundleFoler is left out of this test, but an existing folder still fails
                 * because check() then sees mkdirs() return false and sets
                 * failedToCreateBundleFolder.
                 */
                public boolean ok() {
                    boolean failed = existsBundleFile
                            || logsFolderNotAFolder
                            || failedToCreateBundleFolder;
                    return !failed;
                }

                public String toString() {
                    String res = super.toString();
                    res += "\n Fields (all should be false except existsBundleFolder):";
                    res += " \n existsBundleFoler=" + existsBundleFoler;
                    res += " \n existsBundleFile=" + existsBundleFile;

                    res += ",\n logsFolderNotAFolder=" + logsFolderNotAFolder;
                    res += ",\n failedToCreateBundleFolder" + failedToCreateBundleFolder;
                    return res;
                }

            }

            /**
             * Has a side effect: it creates the bundle folder with mkdirs(), where the tar and
             * gzip output later goes, so it must run before generation, and a second call for the
             * same id would find the folder already present and fail.
             */
            public Checks check() {
                Checks res = new Checks();
                // Existence is tested before mkdirs() so these flags describe the state before
                // this call created anything.
                if (this.bundleFile.exists()) {
                    res.existsBundleFile = true;
                }

                if (this.bundleFolder.exists()) {
                    res.existsBundleFoler = true;
                }
                // mkdirs() returns false both on a real failure and when the folder already
                // exists, so a pre-existing bundle folder always sets this flag too.
                if (!this.bundleFolder.mkdirs()) {
                    res.failedToCreateBundleFolder = true;
                }

                // isDirectory() is false both when the path is missing and when it names a regular
                // file.
                if (!this.logFolder.isDirectory()) {
                    res.logsFolderNotAFolder = true;
                }

                return res;
            }

            @Override
            public String toString() {
                String res = super.toString();
                res += "\n Bundle ID=" + id;
                res += ",\n SupportBundleFolder=" + supportFolderName + " (resolves to " + supportFolder.getAbsolutePath() + ")";
                res += ",\n LogsFolder=" + logFolderName + " (resolves to " + logFolder.getAbsolutePath() + ")";
                res += ",\n BundleFile=" + bundleFile.getAbsolutePath();
                res += ",\n BundleFolder=" + bundleFolder.getAbsolutePath();
                return res;
            }
        }

        public Options(String supportFolderName, String logFolderName) {
            this.logFolderName = logFolderName;
            this.supportFolderName = supportFolderName;
            this.logFolder = new File(logFolderName);
            this.supportFolder = new File(supportFolderName);
        }

        public final String logFolderName;
        public final String supportFolderName;
        public final File logFolder;
        public final File supportFolder;
    }

    /**
     * Returned by the generator; generationResult stays null when the option checks fail, and
     * grandExitCode is only filled by generateHmsSupportBundleAndGetExitCode.
     */
    public static class CreationInfo {
        /**
         * bundleSize is the archive length read after gzip; File.length() gives 0 when the file
         * does not exist.
         */
        public static class BundleGenerationResult {
            Options.WithId options;
            ShellCommand.Result execResult;
            long bundleSize;
        }

        BundleGenerationResult generationResult;
        int grandExitCode;
    }

    public static class Generator {

        /**
         * Skips check(), so the bundle folder is not created here and must already exist for the
         * archive to be written.
         */
        CreationInfo generateHmsSupportBundle(String id, String allBundlesFolderName, String logsFolderName) {
            return generateHmsSupportBundle(new Options.WithId(allBundlesFolderName, logsFolderName, id));
        }

        /**
         * Runs the HBR script as root via sudo, writing embedded-hbr.tgz into the same bundle
         * folder; the caller only logs a failure and does not fold it into the exit code.
         */
        private CreationInfo generateHbrSupportBundle(Options.WithId options) {
            CreationInfo res = new CreationInfo();
            res.generationResult = new CreationInfo.BundleGenerationResult();
            res.generationResult.options = options.clone();

            final String[] command = new String[] {
                    "/usr/bin/sudo",
                    "-u",
                    "root",
                    EMBEDED_HBR_SUPPORTBUNDLE_SCRIPT,
                    "-f",
                    options.bundleFolder.getAbsolutePath() + "/" + "embedded-hbr.tgz"
            };

            res.generationResult.execResult = execute(command, log);
            return res;
        }

        private CreationInfo generateHmsSupportBundle(Options.WithId options) {
            CreationInfo res = new CreationInfo();
            res.generationResult = new CreationInfo.BundleGenerationResult();
            res.generationResult.options = options.clone();

            // Tar first writes an uncompressed archive to a temporary sibling file, gzip then
            // streams that into bundle.tar.gz, and the temporary file is deleted afterwards
            // whatever happened.
            String targzFile = options.bundleFile.getAbsolutePath();
            String logFolder = options.logFolder.getAbsolutePath();
            // The suffix plus current milliseconds keeps the temporary name distinct from the
            // final bundle.tar.gz and from earlier runs.
            String tempFile = targzFile + "__tmp_" + System.currentTimeMillis();
            // On Windows the tools are looked up through the PATH; elsewhere fixed absolute paths
            // are used.
            String tar = isWindows() ? "tar" : "/bin/tar";

            // -f : file
            // -c : create
            // -v : verbose
            // -p : preserve permissions
            // -h : follow symbolic links
            // --ignore-failed-read : do not return non-0 exit code if some files/dirs were not found.
            // --force-local : the file is local
            // All .log files at the current working directory are added as well.
            ArrayList<String> tarCommand = new ArrayList<>(Arrays.asList(
                tar,
                "--force-local",
                "--ignore-failed-read",
                "-chvpf",
                tempFile,
                logFolder));
            tarCommand.addAll(LOG_DIRS_TO_COLLECT);
            // The extension match ignores case, and only the top level of the working directory is
            // scanned, not its subfolders.
            tarCommand.addAll(getFilesByExt(System.getProperty("user.dir"), "log"));

            // tar under some cases may exit with code 1 (e.g. when file has changed) and must
            // be treated as success, but still we are interested in the output regardless of
            // success/error.
            final int[] tarAdditionalSuccessExitCodes = new int[] {1};
            // The same extra success code is passed for logging and for the check below, so a tar
            // exit code of 1 is logged as success and still leads to compression.
            ShellCommand.Result execResult = execute(tarCommand.toArray(new String[tarCommand.size()]), log, tarAdditionalSuccessExitCodes);
            try {
                if (execResult.isSuccessfullyFinished(tarAdditionalSuccessExitCodes)) {
                    // compress
                    String gzip = isWindows() ? "gzip" : "/usr/bin/gzip";
                    String[] gzipCommand = {
                        gzip,
                        "--no-name",
                        "--quiet",
                        "--stdout",
                        tempFile
                    };

                    // On success the tar result is replaced by gzip's, so the returned result
                    // describes the last command run; if tar failed, tar's result is kept and no
                    // archive is written.
                    execResult = executeGzip(gzipCommand, options.bundleFile, log);
                }
            } finally {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    new File(tempFile).delete();
                } catch (Exception e) {
                    log.error("Unable to delete file: " + tempFile + " due to: " + e);
                }
            }

            res.generationResult.execResult = execResult;
            // If gzip never ran or the file is missing, File.length() yields 0 here.
            res.generationResult.bundleSize = options.bundleFile.length();
            return res;
        }

        /**
         * Returns absolute paths of files in dirPath whose StringUtil.afterLast(".", name) result
         * equals ext ignoring case, or an empty set when the path is not a directory.
         */
        private Set<String> getFilesByExt(String dirPath, final String ext) {
            File dir = new File(dirPath);
            if (!dir.isDirectory()) {
                return new HashSet<>();
            }

            File[] logFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return StringUtil.afterLast(".",name).toLowerCase().equals(ext.toLowerCase());
                }
            });

            // listFiles() returns null on an I/O error, so that case is treated like an empty
            // directory.
            if (logFiles == null) {
                return new HashSet<>();
            }

            Set<String> logFileNames = new HashSet<>(logFiles.length);
            for (File logFile: logFiles) {
                logFileNames.add(logFile.getAbsolutePath());
            }
            return logFileNames;
        }

        /**
         * gzip with --stdout writes the compressed data to its standard output, which
         * ShellCommand.execute receives as the open FileOutputStream on the target, so the archive
         * lands straight in bundle.tar.gz while stderr is collected in memory.
         */
        private ShellCommand.Result executeGzip(String[] command, File targz, Log log) {
            ShellCommand.Result res = new ShellCommand.Result();

            res.stderr = new StringBuilder();
            res.stdout = new StringBuilder();

            OutputStream gzipOut = null;
            try {
                gzipOut = new FileOutputStream(targz);
                ByteArrayOutputStream gzipErr = new ByteArrayOutputStream();
                res.exitCode = ShellCommand.execute(command, gzipOut, gzipErr);
                // The captured stderr bytes are decoded as UTF-8 and stored in res.stderr.
                res.stderr.append(new String(gzipErr.toByteArray(), "utf-8"));

                log.debug("Shell command finished. Exit code = " + res.exitCode);

            } catch (Exception e) {
                res.error = e;
            } finally {
                // Closing here releases the file handle even when the command fails or throws.
                try {
                    if (gzipOut != null) {
                        gzipOut.close();
                    }
                } catch (IOException e) {
                    log.error("Could not close output stream: " + e.getMessage());
                }
            }

            return res;
        }

        /**
         * Runs the command with stdout and stderr collected into the result, never throws, and
         * logs the outcome at debug or error level using the same extra success codes the caller
         * will check.
         */
        private ShellCommand.Result execute(String[] command, Log log, int... additionalSuccessExitCodes) {
            ShellCommand.Result res = new ShellCommand.Result();

            log.debug("Executing shell command: " + StringUtils.join(command, " "));
            res.stderr = new StringBuilder();
            res.stdout = new StringBuilder();

            try {
                res.exitCode = ShellCommand.execute(command, res.stdout, res.stderr);
                log.debug("Shell command finished. Exit code = " + res.exitCode);
            } catch (Throwable t) {
                res.error = t;
            }

            String procOutput = res.stdout.toString();
            String procError = res.stderr.toString();

            final String status = "Exit code = "+ res.exitCode + "\nstderr:\n" + procError + "\nstdout:\n" + procOutput;
            boolean isBundleGeneratedSuccessfully = res.isSuccessfullyFinished(additionalSuccessExitCodes);
            if (isBundleGeneratedSuccessfully) {
                log.debug("Shell execution completed successfully. " + status);
            } else {
                log.error("Error during shell execution. " + status);
            }

            return res;
        }

        /**
         * Lets the generator log either to an slf4j Logger or to the console; print carries the
         * user-facing messages of the exit-code flow.
         */
        interface Log {
            void debug(String message);
            void error(String message);
            void print(String message);
        }

        /**
         * Routes print to debug, so user-facing messages appear only when debug logging is enabled
         * on the wrapped logger.
         */
        private static class Log4jLog implements Log {
            private final Logger log;

            public Log4jLog(Logger log) {
                super();
                this.log = log;
            }

            public void debug(String s) {
                log.debug(s);
            }

            public void error(String s) {
                log.error(s);
            }

            public void print(String s) {
                debug(s);
            }
        }

        /**
         * Sends all three levels to standard output; used when the generator is created without a
         * logger, as main does.
         */
        private static class ConsoleLog implements Log {

            public void debug(String string) {
                print(string);
            }

            public void error(String string) {
                print(string);
            }

            public void print(String string) {
                System.out.println(string);
            }
        }

        /**
         * A null logger selects console output; any other logger is wrapped.
         */
        public Generator(Logger log) {
            if (log == null) {
                this.log = new ConsoleLog();
            } else {
                this.log = new Log4jLog(log);
            }
        }

        // Writes to the given logger, or to the console when no logger was given
        private Log log;
        /**
         * Prefixes that mark client-visible ids as HMS bundles or packed HBR bundles; both are 8
         * characters long.
         */
        public static final String BUNDLE_PREFIX_HMS = "HSB-hms-";
        public static final String BUNDLE_PREFIX_HBR = "HSB-hbr-";

        /**
         * E.g. HSB-hms- plus a random 36-character UUID string, 44 characters in all.
         */
        public static String newHmsBundleId() {
            return BUNDLE_PREFIX_HMS + UUID.randomUUID().toString();
        }

        /**
         * Layout is prefix, HBR UUID, "--", HMS bundle key, "-", then the original HBR id.
         */
        public static String packHbrBundleId(String originalHbrBundleId, String hmsBundleKey, UUID hbrUuid) {
            return BUNDLE_PREFIX_HBR + hbrUuid.toString() + "--" + hmsBundleKey + "-" + originalHbrBundleId;
        }

        /**
         * Skips a fixed length computed from sample ids: 8 for the prefix, 44 for an HMS id, 36
         * for the HBR UUID and 3 separators, so the returned id starts at index 91; this only
         * lines up when the key given to packHbrBundleId was a standard 44-character HMS id.
         */
        public static String unpackHbrBundleId(String hmspackedHbrBundleId) {
            // A non-HBR id is rejected with IllegalArgumentException before any substring
            // arithmetic.
            if (!isHbrBundleId(hmspackedHbrBundleId)) {
                throw new IllegalArgumentException("This bundle id is not a hms-wrapped hbr bundle id - " + hmspackedHbrBundleId );
            }
            final int usualHmsBundleIdLength = newHmsBundleId().length();
            final int hbrGuidLength = UUID.randomUUID().toString().length();
            return hmspackedHbrBundleId.substring(
                BUNDLE_PREFIX_HBR.length() +
                usualHmsBundleIdLength +
                hbrGuidLength + 3); // 3 is for 2 dashes and one dash, which separate hbr bundle id packs in packHbrBundleId().
        }

        public static boolean isHbrBundleId(String idAsSeenByClient) {
            return idAsSeenByClient.startsWith(BUNDLE_PREFIX_HBR);
        }

        public static boolean isHmsBundleId(String idAsSeenByClient) {
            return idAsSeenByClient.startsWith(BUNDLE_PREFIX_HMS);
        }

        /**
         * Decides between PATH lookup and absolute tool paths for tar and gzip.
         */
        private boolean isWindows () {
            String os = System.getProperty("os.name");
            return os.startsWith("Windows");
        }

        /**
         * Use this function if you want to generate support bundle and get a simple exit code.
         * Exit codes:
         *    0 - success
         *    -2 - bundle folder already exists, cannot create a bundle
         *    -4 - cannot create folder for the support bundle
         *    -8 - hms logs folder not found
         *    -5 - failed to generate bundle with unknown error (check shell execution logs)
         *    A combination of errors gives the sum of their codes.
         * */
        public CreationInfo generateHmsSupportBundleAndGetExitCode(String id, String supportFolderName, String logsFolderName) {
            CreationInfo bundle;
            int exitCode;
            // The check runs first and creates the bundle folder; generation only proceeds when it
            // passes.
            Options.WithId options = new Options.WithId(supportFolderName, logsFolderName, id);
            Options.WithId.Checks optionsCheck = options.check();
            if (optionsCheck.ok()) {
                bundle = generateHmsSupportBundle(options);
                ShellCommand.Result execResult = bundle.generationResult.execResult;
                // No extra success codes are allowed here; because a successful tar was replaced
                // by gzip's result, this tests gzip, or tar when tar itself failed, and either
                // failure gives -5.
                if (!execResult.isSuccessfullyFinished(new int[0])) {
                    log.error("Bundle generation process failed with " + execResult.error);
                    exitCode = -5;
                } else {
                    // Copies the exit code that passed the check rather than writing 0 directly.
                    exitCode = execResult.exitCode;
                    // Runs only after the HMS archive succeeded; its failure is logged but leaves
                    // exitCode unchanged.
                    CreationInfo hbrBundle = generateHbrSupportBundle(options);
                    if (!hbrBundle.generationResult.execResult.isSuccessfullyFinished(new int[0])) {
                        log.error("Embedded HBR bundle generation process failed with: " +
                                "\nStdout: \n" + hbrBundle.generationResult.execResult.stdout +
                                "\nStderr: \n" + hbrBundle.generationResult.execResult.stderr);
                    }
                }
            } else {
                // Codes are subtracted so combined problems add up, e.g. an existing bundle folder
                // also fails mkdirs(), giving -2 - 4 = -6, and with a missing logs folder as well
                // the result is -14.
                exitCode = 0;
                if (optionsCheck.existsBundleFoler) {
                    log.print("Bundle folder for specified bundle id '" + options.id + "' already exists: " + options.bundleFolder.getAbsolutePath());
                    exitCode -= 2;
                }

                if (optionsCheck.failedToCreateBundleFolder) {
                    log.print("Cannot create folder for the support bundle. Folder is " + options.supportFolder.getAbsolutePath());
                    exitCode -= 4;
                }

                if (optionsCheck.logsFolderNotAFolder) {
                    log.print("HMS logs folder '" + options.logFolder.getAbsolutePath() + "' not found.");
                    exitCode -= 8;
                }
                // Empty CreationInfo with no generationResult, since nothing was generated.
                bundle = new CreationInfo();
            }

            bundle.grandExitCode = exitCode;
            // The success message reads the size recorded after gzip.
            if (exitCode == 0) {
                log.print("Generated bundle file '" + bundle.generationResult.options.bundleFile.getAbsolutePath() + "', size " + bundle.generationResult.bundleSize +" bytes.");
            }
            return bundle;
        }

        /**
         * Expects exactly the bundles folder and the logs folder, generates a fresh HMS id and
         * exits with the grand exit code; any other argument count prints usage and exits with 1.
         */
        public static void main(String[] args) {
            Generator o = new Generator(null);
            if (args.length != 2) {
                String filename = HmsSupportBundleFile.class.getSimpleName();
                o.log.print("Generate HMS support bundle for this HMS server.\n Usage:\n\t " + filename + " <bundlesFolder> <logsFolder>\n" +
                        " Arguments:" +
                        "\n\t<bundlesFolder> - folder where bundle will be" +
                        " created, e.g. /hms/support-bundles\n" +
                        "\n\t<logsFolder> - folder where the HMS logs are" +
                        ", e.g. /hms/logs\n" +
                        "Example:\n\t" +
                        filename + " /hms/support-bundles /hms/logs");
                System.exit(1);
            } else {
                String supportFolderName = args[0];
                String logsFolderName = args[1];
                String bundleId = newHmsBundleId();

                CreationInfo bundle = o.generateHmsSupportBundleAndGetExitCode(bundleId, supportFolderName, logsFolderName);
                System.exit(bundle.grandExitCode);
            }
        }
    } // Generator
}
