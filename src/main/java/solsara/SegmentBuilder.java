package solsara;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Groups scanned block headers by data-file layout and assigns their extents,
 * producing the {@link ExtentGroups} result.
 */
public final class SegmentBuilder {

    /** If the score gap between best and second-best block ≤ this, mark uncertain. */
    private static final int MAX_GAP = 12;

    private final CandidateScorer extentIndex = new CandidateScorer();

    /**
     * Run extent detection for each layout found in {@code scan} and return
     * a filled {@link ExtentGroups}.
     */
    public ExtentGroups build(ScanResult3 scan) {
        // Layouts come in first-seen order. Duplicate keys collapse into one.
        List<DataFile> layouts = collectLayouts( scan );
        List<FileBlocks> entries = new ArrayList<>();
        for( DataFile layout : layouts )
        {
            // Each layout filters all blocks on its own, so a block with no parent can land in
            // more than one entry.
            List<BlockHeader> candidates = scan.getBlocks().stream()
                    .filter( b -> matches( b, layout ) )
                    .collect( Collectors.toCollection(ArrayList::new) );
            // With no matching blocks this is 0, and the entry is still created and added.
            long hiBlk = candidates.stream().mapToLong( BlockHeader::getPackedHigh ).max().orElse( 0 );
            FileBlocks entry = new FileBlocks( layout, layout.nextBlockAfter( hiBlk ) );
            assignExtents( entry, candidates );
            entries.add( entry );
        }

        // Stable sort by file display name
        entries.sort( Comparator.comparing( e -> e.getDatafile().getDisplayName() ) );

        return new ExtentGroups( entries );
    }

    // -------------------------------------------------------------------------
    //  Layout collection
    // -------------------------------------------------------------------------

    private List<DataFile> collectLayouts(ScanResult3 scan) {
        Map<String, DataFile> map = new LinkedHashMap<>();

        // Pre-built layouts
        for( DataFile f : scan.getLayouts() )
        {
            // A later layout with the same key replaces the earlier value but keeps its original
            // position.
            map.put( f.toKey(), f );
        }

        // No layouts: create one synthetic DataFile per block size / byte order / packed-low group
        if( map.isEmpty() )
        {
            // Synthetic layouts are made only when the scan supplied none. The grouping map has no
            // fixed order, and the final sort by name orders the result.
            scan.getBlocks().stream()
                .collect( Collectors.groupingBy( b ->
                        b.getBlockSize() + "|" + b.getByteOrder() + "|" + b.getPackedLow() ) )
                .forEach( (key, group) ->
                {
                    BlockHeader first = group.get( 0 );
                    DataFile orphan = DataFile.orphan(
                            first.getPackedLow(), first.getBlockSize(), first.getByteOrder() );
                    map.put( orphan.toKey(), orphan );
                } );
        }

        return new ArrayList<>( map.values() );
    }

    // -------------------------------------------------------------------------
    //  Module matching & extent assignment
    // -------------------------------------------------------------------------

    private boolean matches(BlockHeader block, DataFile layout) {
        if( block.getBlockSize() != layout.getBlockSize()
                || block.getByteOrder() != layout.getByteOrder() )
        {
            return false;
        }

        // The block's packed-low part must name this layout's start block.
        if( block.getPackedLow() != layout.getFileStartBlock() )
        {
            return false;
        }

        if( block.getParent() != null )
        {
            // A block tied to a parent belongs only to that layout, whatever its range.
            return block.getParent().equals( layout );
        }

        // An end block of 0 or less means no upper bound. Otherwise the bound is inclusive.
        return layout.getEndBlock() <= 0 || block.getPackedHigh() <= layout.getEndBlock();
    }

    /**
     * Group {@code blocks} by packed-high key, score every candidate,
     * then add one {@link Batch} per key to {@code entry}
     * (highest scoring block first within each batch).
     */
    private void assignExtents(FileBlocks entry, List<BlockHeader> blocks) {
        // The TreeMap walks keys in ascending order, so prev is always the winner of the
        // next-lower key.
        Map<Long, List<BlockHeader>> grouped = new TreeMap<>();
        for( BlockHeader b : blocks )
        {
            grouped.computeIfAbsent( b.getPackedHigh(), k -> new ArrayList<>() ).add( b );
        }

        BlockHeader prev = null;
        for( var entry2 : grouped.entrySet() )
        {
            List<BlockHeader> batch = entry2.getValue();
            for( BlockHeader b : batch )
            {
                // Scoring may depend on prev, so every block is scored before the batch is sorted.
                extentIndex.score( b, entry.getDatafile(), prev );
            }
            // The sort is descending, so index 0 is the best score. A batch is never empty,
            // because computeIfAbsent only creates it to add a block.
            batch.sort( Comparator.comparingInt( BlockHeader::getScore ).reversed() );
            BlockHeader top = batch.get( 0 );
            boolean secondClose =
                    batch.size() > 1 && (top.getScore() - batch.get(1).getScore()) <= MAX_GAP;
            entry.addBlock( new Batch( entry2.getKey(), top, batch, secondClose ) );
            // Only the winner is carried forward as the reference for the next key.
            prev = top;
        }
    }

}
