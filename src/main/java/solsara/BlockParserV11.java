package solsara;

/** Parser picked by {@link BlockParser#createInstance} for this database version; the block layouts it reads are BlockParser's. */
final class BlockParserV11 extends BlockParser {
    BlockParserV11() {
        reader = new BlockReader3();
    }
}
