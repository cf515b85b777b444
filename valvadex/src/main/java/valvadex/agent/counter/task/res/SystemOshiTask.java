/*
 * Fills each counter pack with host and process resource figures read through an IOshi instance,
 * then raises CPU and disk alerts, can trigger a thread dump and forwards network tag-count packs.
 * process calls doProcess first, so the thread-dump check reads the CPU value just written to the
 * pack. doProcess reads CPU, process CPU, disk, memory, swap and optionally process RSS, and keeps
 * the start time of a high-CPU run between calls. getProcCpu keeps its previous /proc sample in
 * static fields, and the static err counter limits logging across all instances.
 */
package valvadex.agent.counter.task.res;

import java.io.File;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.OshiFactory;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.oshi.Cpu;
import valvadex.util.DeferedRun;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class SystemOshiTask implements ICounterTask {
    private IOshi oshi;
    public SystemOshiTask() {
        oshi = OshiFactory.create();
    }
    /**
     * Disk usage comes from oshi.disk on the configured path, wrapped in a DeferedRun built with
     * the configured interval and a 0f default; doProcess re-applies the interval on every pass so
     * a changed setting takes effect.
     */
    private DeferedRun<Float> disk = new DeferedRun<Float>(new DeferedRun.Exec<Float>() {
        public Float call() {
            return oshi.disk(ConfSysMon.oshi_disk_path);
        }
    }, ConfSysMon.oshi_disk_interval, 0f);

    /**
     * Time the current run of readings at or above cpu_event_percent began; 0 means CPU is not
     * over the threshold.
     */
    private long last_over_start;

    /**
     * A failure in doProcess is printed and does not stop the thread-dump check or the network
     * packs; in that case p.cpu keeps whatever value it held before.
     */
    public void process(CounterPack1 p) {
        try {
            doProcess(p);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Configure conf = Configure.getInstance();
        if (conf.thread_dump_enabled && conf.thread_dump_cpu > 0) {
            if (p.cpu > conf.thread_dump_cpu) {
                ThreadDump.trigger();
            }
        }

        if (ConfSysMon.oshi_netstat_enabled) {
            try {
                // Each netstat pack is stamped with the counter pack's time so all packs sent this
                // pass share one timestamp.
                List<TagCountPack> list = oshi.netstat();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        TagCountPack p2 = list.get(i);
                        p2.time = p.time;
                        DataPackSender.send(p2);
                    }
                }
            } catch (Throwable t) {
                // err is shared by both network branches and decremented on every failure, so only
                // the first 20 failures are logged in total.
                if (err-- > 0)
                    Logger.println(t.toString(), t);
            }
        }

        if (ConfSysMon.oshi_network_enabled) {
            try {
                TagCountPack p2 = oshi.network();
                if (p2 != null) {
                    p2.time = p.time;
                    DataPackSender.send(p2);
                }
            } catch(Throwable t){
                if (err-- > 0)
                    Logger.println(t.toString(), t);
            }
        }
    }


    /**
     * Remaining error-log budget shared by all instances; see the catch blocks in process.
     */
    static int err=20;

    private void doProcess(CounterPack1 p) {
        // Without an OSHI proxy the pack is left as it came in.
        if (oshi == null)
            return;
        long now = System.currentTimeMillis();
        Cpu vc = oshi.getCpu();
        if (vc != null) {
            // Only the total is scaled by correction_factor_cpu; the breakdown figures are copied
            // as reported. If getCpu returns null, cpu keeps the pack's earlier value.
            p.cpu = vc.total * ConfSysMon.correction_factor_cpu;
            p.cpu_sys = vc.sys;
            p.cpu_usr = vc.user;
            p.cpu_wait = vc.wait;
            p.cpu_steal = vc.stolen;
            p.cpu_irq = vc.irq;
        }

        // An alert fires once CPU has stayed at or above the threshold for cpu_event_duration.
        // Example with percent 90 and duration 10000: 95 at t=0 sets the start, 96 at t=5000
        // waits, 92 at t=10000 gives 10000 >= 10000, so Alert.cpuRate fires and the start resets.
        // Another alert then needs a full duration again, and any reading below 90 restarts the
        // wait.
        if (ConfSysMon.cpu_event_enabled) {
            if (p.cpu >= ConfSysMon.cpu_event_percent) {
                if (last_over_start == 0) {
                    last_over_start = now;
                }
            } else {
                last_over_start = 0;
            }
            if (last_over_start > 0 && (now - last_over_start >= ConfSysMon.cpu_event_duration)) {
                Alert.cpuRate(p.cpu);
                last_over_start = 0;
            }
        }

        int pid = oshi.pid();
        // Process CPU comes either from /proc via getProcCpu or from the OSHI proxy.
        if (ConfSysMon.oshi_proc_cpu_from_sysfile) {
            p.cpu_proc = getProcCpu(pid);
        } else {
            p.cpu_proc = oshi.procCpu(pid);
        }

        if (ConfSysMon.oshi_disk_enabled) {
            disk.setInterval(ConfSysMon.oshi_disk_interval);
            p.disk = disk.call();
        }
        if (ConfSysMon.disk_event_enabled && p.disk >= ConfSysMon.disk_event_percent) {
            Alert.diskRate(p.disk);
        }

        p.mem = oshi.mem();
        p.swap = oshi.swap();

        if (ConfSysMon.oshi_proc_mem_enabled) {
            // A fresh MapValue replaces any extra data already on the pack.
            p.extra = new MapValue();
            p.extra.put("proc_mem_rss", oshi.procMemRss(pid));
        }
    }



    /**
     * Previous /proc sample (total ticks and wall time), shared by every caller of getProcCpu.
     */
    static long lastProcCpuTime = 0;
    static long lastTime = 0;
    private static final double millistime = 1000f;

    /**
     * Splits /proc/<pid>/stat on spaces, sums the tick fields at indexes 13 to 16, and divides the
     * tick delta since the last call by the elapsed seconds, assuming 100 ticks per second and
     * spreading the result over all processors. A missing or unreadable file, or a parse error,
     * gives 0.
     */
    static float getProcCpu(int pid) {
        try {
            int ncpu = Runtime.getRuntime().availableProcessors();

            long now = System.currentTimeMillis();
            File file = new File("/proc/" + pid + "/stat");
            if (!file.exists()) {
                return 0f;
            }
            byte b[] = FileUtil.readAll(file);
            if (b == null) {
                return 0f;
            }
            String s = new String(b);
            String words[] = StringUtil.tokenizer(s, " ");
            long uCpuTime = Long.parseLong(words[13]);
            long sCpuTime = Long.parseLong(words[14]);
            uCpuTime = uCpuTime + Long.parseLong(words[15]);
            sCpuTime = sCpuTime + Long.parseLong(words[16]);
            long totCpuTime = uCpuTime + sCpuTime;

            long oldCpuTime = lastProcCpuTime;
            long scClkTck = 100;
            double timediff = now - lastTime;

            // The sample is stored before the guard below, so the first call only seeds it.
            lastTime = now;
            lastProcCpuTime = totCpuTime;
            // The first call (no earlier ticks) and a call in the same millisecond both return 0.
            if (oldCpuTime <= 0 || !(timediff > 0)) {
                return 0f;
            }
            // Example: 50 ticks over 1000 ms on 4 CPUs gives (100*50/100)/(1000/1000)/4 = 12.5
            // percent.
            return (float) ((100.0 * (totCpuTime - oldCpuTime) / scClkTck) / (timediff / millistime)) / ncpu;
        } catch (Exception e) {
            Logger.println("OSHI", " procCpu from Linux /proc: " + e);
        }
        return 0f;
    }
}
