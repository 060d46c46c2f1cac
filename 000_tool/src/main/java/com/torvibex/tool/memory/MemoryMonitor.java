/*
 * Builds a tree of MemoryUse values: the JVM total from Runtime at the root, with a heap and a
 * non-heap node below it, each holding one leaf per memory pool of that type. It keeps no state,
 * so each call reads fresh figures.
 */
package com.torvibex.tool.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports the memory use of the JVM.
 */
public final class MemoryMonitor {

    private MemoryMonitor() {
    }

    /**
     * Sums used and committed over the pools of one type; max turns -1 once any pool reports -1
     * and stays so. Example: maxes 100 and 200 give 300; 100 and -1 give -1.
     */
    private static MemoryUse total(String name, List<MemoryPoolMXBean> pools, MemoryType type) {
        ArrayList<MemoryUse> parts = new ArrayList<>();
        long used = 0, committed = 0, max = 0;
        for (MemoryPoolMXBean p : pools) {
            if (p.getType() != type) continue;
            MemoryUsage u = p.getUsage();
            parts.add(new MemoryUse(p.getName(), u.getUsed(), u.getCommitted(), u.getMax(), null));
            used += u.getUsed();
            committed += u.getCommitted();
            max = (max < 0 || u.getMax() < 0) ? -1 : max + u.getMax();
        }
        return new MemoryUse(name, used, committed, max, parts.toArray(new MemoryUse[0]));
    }

    /** Returns the memory use of the JVM: heap and non-heap, each with its memory pools. */
    public static MemoryUse listUse() {
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        MemoryUse heap = total("Heap", pools, MemoryType.HEAP);
        MemoryUse nonHeap = total("Non-heap", pools, MemoryType.NON_HEAP);
        Runtime r = Runtime.getRuntime();
        // The root figures come from Runtime, not from the pool sums below.
        return new MemoryUse("JVM", r.totalMemory() - r.freeMemory(), r.totalMemory(), r.maxMemory(),
                new MemoryUse[] {heap, nonHeap});
    }
}
