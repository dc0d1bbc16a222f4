package solsara;

/** Parser picked by {@link BlockParser#createInstance} for this database version; the block layouts it reads are BlockParser's. */
final class BlockParserV10 extends BlockParser {
    BlockParserV10() {
        reader = new BlockReader3();
    }
}
