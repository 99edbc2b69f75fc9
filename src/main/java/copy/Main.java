/*
 * Copies a source directory tree over a target directory, then starts an executable in the target
 * and, if it writes nothing to stderr within ten seconds, deletes the source's parent when that
 * folder is named ".myLPFR". main passes both path arguments to execute. execute opens a
 * timestamped log under ./log and calls waitForLock, which waits for a lock file under ./temp to
 * become free. It then copies the tree and starts the process. Every helper appends its progress
 * and failures to that one log writer.
 */
package copy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;

public class Main {

    public static void main(String[] args) throws IOException {
        // With fewer than two arguments the program exits without writing any log.
        if(args == null || args.length < 2)
            return;
        Main main = new Main();
        main.execute(args);
    }

    private void execute(String[] args) throws IOException {
        String logFile = "update-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + ".log";
        // The log directory must already exist, because FileWriter does not create parent
        // directories, so a missing folder makes main throw.
        try (FileWriter out = new FileWriter("." + File.separator + "log" + File.separator + logFile)) {
            try {
                waitForLock(out);
                // Quote characters are stripped so that paths passed with embedded quotes still
                // resolve.
                Path source = Paths.get(args[0].replace("\"", ""));
                Path target = Paths.get(args[1].replace("\"", ""));

                out.append("\r\n" + LocalDateTime.now().toString() + "\r\n");
                // Files.walk yields the root first and each directory before its contents, so
                // target folders exist before their files are copied; a failed entry is logged and
                // the walk continues.
                Files.walk(source).forEach(s -> {
                    try {
                        // For example, source /a/new and s /a/new/lib/x.jar relativize to
                        // lib/x.jar, giving target/lib/x.jar; the root itself maps to target.
                        Path d = target.resolve(source.relativize(s));
                        out.append(String.format("cp %s > %s%n", s, d));
                        Files.copy(s, d, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        try {
                            out.append(String.format("I/O error: %s%n", e));
                        } catch(IOException ioException){
                            ioException.printStackTrace();
                        }
                    } catch(Exception e){
                        try {
                            out.append(String.format("Error: %s%n", e));
                        } catch(IOException ioException){
                            ioException.printStackTrace();
                        }
                    }
                });

                String executableName = SystemUtils.IS_OS_WINDOWS ? "myLPFR.exe" : "myLPFR.sh";
                File executable = new File(target.toString() + File.separator + executableName);
                // The executable runs with the target directory as its working directory.
                File runFromDirectory = new File(executable.getParent());
                if (executable.exists()) {
                    out.append("Running executable: " + executable.getAbsolutePath() + " in: " + runFromDirectory + "\r\n");
                    ProcessBuilder pb = new ProcessBuilder(executable.getAbsolutePath());
                    pb.directory(runFromDirectory);
                    Process proc = pb.start();
                    // give the program time to fail at its start before looking for errors
                    proc.waitFor(10, TimeUnit.SECONDS);

                    int len;
                    // available() counts only bytes already buffered, so a process that has
                    // written nothing to stderr within ten seconds counts as a success.
                    if ((len = proc.getErrorStream().available()) > 0) {
                        byte[] buf = new byte[len];
                        proc.getErrorStream().read(buf);
                        out.append("Command error: \t\"" + new String(buf) + "\"");
                    } else {
                        // Only a parent named .myLPFR is removed; see deleteDirectory.
                        deleteDirectory(source.getParent(), out);
                        out.append("Update succeeded");
                    }

                } else {
                    out.append("Couldn't find executable: " + executable.getAbsolutePath());
                }

            } catch (Exception e) {
                // Any failure, including a lock timeout, is logged by its message and not
                // rethrown.
                out.append(e.getMessage());
            }
        }
    }

    private static void waitForLock(FileWriter out) throws IOException, InterruptedException {
        Thread.sleep(200);
        File fileToLock = new File("."+File.separator+"temp"+File.separator+"lock");
        if(!fileToLock.exists()){
            return;
        }
        try (RandomAccessFile file = new RandomAccessFile(fileToLock, "rw");
                FileChannel channel = file.getChannel()) {

            FileLock lock = null;
            int counter = 0;
            // tryLock returns null while another process holds the lock, so this retries up to 200
            // times at 200 ms each, about 40 seconds, and writes a dot per attempt.
            while(lock == null && counter < 200) {
                Thread.sleep(200);
                out.append(". ");
                lock = channel.tryLock();
                counter++;
            }
            if (lock == null) {
                throw new RuntimeException("Operation failed. Couldn't acquire lock.");
            }
            // The lock is released at once; it serves only to wait until the other holder lets go.
            lock.release();
        }
    }

    public void deleteDirectory(Path pathToBeDeleted, FileWriter out)
            throws IOException {
        if(pathToBeDeleted.getFileName().toString().equals(".myLPFR")){
            out.append("Removing directory: " + pathToBeDeleted.toString() + "\r\n");
            // Reverse ordering puts children before their parents, so each directory is empty when
            // it is deleted; the results of File::delete are ignored.
            Files.walk(pathToBeDeleted)
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }
    }
}
