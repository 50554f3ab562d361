/*
 * Starts 100 threads that spin on a shared flag, then releases them together so each races to
 * create one work directory, printing a stack trace only if it is still missing afterwards.
 */
import java.io.File;
import java.io.IOException;

public class SVTest {

    public static void main(String[] args) throws Exception {
        new SVTest().eoms252();
    }

    
    /**
     * Volatile so the spinning worker threads see the main thread's write of true and leave their
     * loop.
     */
    private volatile boolean stopMe;
    public void eoms252() throws Exception {
        final File workDir = new File("tmp-work");
        workDir.delete();
        this.stopMe = false;
        System.out.println("started");
        for (int i = 0; i < 100; i++) {
            final int j = i;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        System.out.println("+["+j+"]");
                        while (!stopMe) {
                            Thread.yield();
                        }
                        if (!workDir.exists()) {
                            workDir.mkdirs();
                            // Checks existence again instead of using the result of mkdirs, so a
                            // directory made by another thread meanwhile counts as success.
                            if (!workDir.exists()) {
                                try {
                                    throw new IOException("work-dir does not exist and can not be created: "+workDir.getAbsolutePath());
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    } finally {
                        System.out.println("-["+j+"]");
                    }
                }
            }).start();
        }
        Thread.sleep(3000);
        System.out.println("do test");
        stopMe = true;
    }
    
}
