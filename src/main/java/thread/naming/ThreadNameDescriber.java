package thread.naming;

public class ThreadNameDescriber implements ThreadDescriber {
    @Override
    public String describe(Thread thread) {
        return "Thread: " + thread.getName();
    }
}
