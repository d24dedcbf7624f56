package quareTor.helpers;

public class TestThread extends Thread{
    String name;

    public TestThread(String name) {
        this.name = name;
    }

    /**
     * Default work is a 2000 ms sleep; interruption ends it early and is printed by run().
     */
    public void toDo() throws Exception{
        Thread.sleep(2000);
    }

    @Override
    public void run() {
        try {
            toDo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "Thread " + name;
    }

    /**
     * Interrupts the calling thread, not this TestThread, unless called from inside run().
     */
    public void stopT(){
        if(!Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
        }
    }
}
