/*
 * Ranks a block header as a candidate for a DataFile by adding fixed bonuses and penalties, then
 * stores the total on the candidate. Checks against the source run only when it is non-null, and
 * the continuation check runs only when a previous header is given.
 */
package solsara;

public final class CandidateScorer {
    /**
     * A candidate passing every check scores 176. An incomplete header both misses the 20 bonus
     * and takes a 20 penalty, a swing of 40, and a distance above 7.5 costs 40.
     */
    public int score(BlockHeader candidate, DataFile source, BlockHeader previous) {
        int score = 0;

        if ("OK".equals(candidate.getStatus())) {
            score += 20;
        } else if ("WARN".equals(candidate.getStatus())) {
            score += 5;
        }

        if (candidate.isComplete()) {
            score += 20;
        }

        if (candidate.isConsistent()) {
            score += 15;
        }

        if (candidate.getPackedHigh() >= 0) {
            score += 25;
        }

        if (source != null && candidate.getBlockSize() == source.getBlockSize()) {
            score += 8;
        }

        if (source != null && candidate.getByteOrder() == source.getByteOrder()) {
            score += 8;
        }

        if (source != null && candidate.getPackedLow() == source.getFileStartBlock()) {
            score += 15;
        }

        if (source != null && candidate.getParent() != null && candidate.getParent().equals(source)) {
            score += 35;
        }

        if (source != null && isContiguousWith(candidate, source)) {
            score += 20;
        }

        if (previous != null && isContinuationOf(previous, candidate)) {
            score += 10;
        }

        if (candidate.getDistance() > 7.5) {
            score -= 40;
        }

        if (!candidate.isComplete()) {
            score -= 20;
        }

        if (!candidate.isConsistent()) {
            score -= 15;
        }

        candidate.setScore(score);
        return score;
    }

    private boolean isContiguousWith(BlockHeader candidate, DataFile source) {
        if (source.getCheckpointScn() < 0 || !candidate.getPath().equals(source.getDescription())) {
            return false;
        }
        // Needs a non-negative checkpointScn and a path equal to the source's description; the
        // expected offset is then checkpointScn + (packedHigh - 1) * blockSize, e.g. 8192 - 8192 +
        // 3 * 8192 = 24576.
        return source.getCheckpointScn() - source.getBlockSize()
                + candidate.getPackedHigh() * source.getBlockSize() == candidate.getSourceOffset();
    }

    /**
     * Offsets must abut: a previous header at 8192 of size 8192 continues only into 16384, with
     * packedHigh exactly one higher.
     */
    private boolean isContinuationOf(BlockHeader previous, BlockHeader candidate) {
        return previous.getPath().equals(candidate.getPath())
                && previous.getBlockSize() == candidate.getBlockSize()
                && previous.getSourceOffset() + previous.getBlockSize() == candidate.getSourceOffset()
                && previous.getPackedHigh() + 1 == candidate.getPackedHigh();
    }
}
