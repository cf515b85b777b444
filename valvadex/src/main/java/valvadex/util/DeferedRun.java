package valvadex.util;

/**
 * Runs exec at most once per interval; calls in between return the last value.
 */
public class DeferedRun<T> {
	public interface Exec<T> {
		T call();
	}

	private final Exec<T> exec;
	private long interval;
	private long last;
	private boolean done;
	private T value;

	public DeferedRun(Exec<T> exec, long interval, T initValue) {
		this.exec = exec;
		this.interval = interval;
		this.value = initValue;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public synchronized T call() {
		long now = DateUtil.nanoToMillis();
		// done makes the first call run whatever the interval; a new interval counts from the next
		// call.
		if (!done || now - last >= interval) {
			done = true;
			last = now;
			// exec runs under the lock, so concurrent callers wait for it.
			value = exec.call();
		}
		return value;
	}
}
