package app.clipboard;

import java.util.concurrent.ThreadFactory;

/** Names the clipboard's background I/O thread. */
public final class ClipboardThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        // Every thread gets this same name. ioExecutor uses the factory for its single worker.
        return new Thread(runnable, "AmazingClipboardIO");
    }
}
