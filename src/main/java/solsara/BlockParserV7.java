package solsara;

/** Parser picked by {@link BlockParser#createInstance} for this database version; the block layouts it reads are BlockParser's. */
final class BlockParserV7 extends BlockParser {
    BlockParserV7() {
        reader = new BlockReader3();
    }
}
