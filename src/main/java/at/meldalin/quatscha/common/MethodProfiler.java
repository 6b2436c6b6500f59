package at.meldalin.quatscha.common;

import android.util.SparseArray;

public class MethodProfiler {
    private static SparseArray<CallStats> statsByMethod = new SparseArray<CallStats>();

    public static void printStats() {
        CallStats current;

        try {
            for(int i = 0;i<statsByMethod.size();i++) {
                current = statsByMethod.valueAt(i);
                if(current != null) {

                    AppLog.info("method "+current.methodName+" calls: "+current.calls+" min: "+current.minTime+" max: "+current.maxTime+" avg: "+current.averageTime);
                }
            }
        } catch(Exception e) {
            AppLog.error("printStats", e);
        }
    }

    static class CallStats {
        public String methodName;
        public int calls = 0;
        public long minTime = 0;
        public long maxTime = 0;
        public long averageTime = 0;
        public long totalTime = 0;
    }
}
