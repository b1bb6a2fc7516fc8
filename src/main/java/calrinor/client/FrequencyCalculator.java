package calrinor.client;

/**
 * A calculator that determines the number of times per second an event occurs.
 *
 */
class FrequencyCalculator {
    /**
     * Instantiates a new instance of the <code>FrequencyCalculator</code>
     * class using the specified sample size.
     * @param tickCount the maximum time stamps to keep in memory
     */
    public FrequencyCalculator(int tickCount) {
        // tickCount must be at least 1; the buffer holds the last tickCount timestamps.
        this.tickValues = new long[tickCount];
    }

    /**
     * Notifies the calculator that an event in question has occurred.
     */
    public void tick() {
        // Head points at the newest stamp. When the buffer is full, advancing head onto tail also
        // advances tail, which drops the oldest stamp.
        if (tickValuesAny) {
            tickValuesHead++;
            tickValuesHead %= tickValues.length;
            if (tickValuesTail == tickValuesHead) {
                tickValuesTail++;
                tickValuesTail %= tickValues.length;
            }
        } else {
            tickValuesAny = true;
        }
        tickValues[tickValuesHead] = System.currentTimeMillis();
    }

    /**
     * Calculates the frequency of the event.
     * @return the frequency of the event occurrence
     */
    public double frequency() {
        int tickValuesCount = this.tickValuesCount();
        double result;
        if (tickValuesCount < 2) {
            result = 0.0;
        } else {
            // The rate is intervals over time, which is (count - 1) / seconds. For example, 5
            // stamps over 2000 ms give 4 / 2.0 = 2.0 per second. Equal stamps give elapsedSeconds
            // 0, so the result is Infinity.
            double elapsedSeconds =
                (tickValues[tickValuesHead] - tickValues[tickValuesTail])
                    / FrequencyCalculator.MILLISECONDS_PER_SECOND;
            tickValuesCount--;
            result = tickValuesCount / elapsedSeconds;
        }
        return result;
    }

    public void reset() {
        this.tickValuesAny = false;
        this.tickValuesHead = 0;
        this.tickValuesTail = 0;
    }

    private int tickValuesCount() {
        int count;
        if (!tickValuesAny)
            count = 0;
        else {
            // When head has wrapped behind tail, count is 0 or less, so adding the length fixes
            // it. For example, length 4, head 1 and tail 2 give 0 + 4 = 4.
            count = tickValuesHead - tickValuesTail + 1;
            if (count <= 0) {
                count += tickValues.length;
            }
        }
        return count;
    }

    private static final double MILLISECONDS_PER_SECOND = 1000.0;

    private boolean tickValuesAny;
    private int tickValuesHead;
    private int tickValuesTail;
    private long[] tickValues;
}
