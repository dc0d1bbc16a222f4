package solsara;

/** Parser picked by {@link BlockParser#createInstance} for this database version; the block layouts it reads are BlockParser's. */
final class BlockParserV8 extends BlockParser {
    BlockParserV8() {
        reader = new BlockReader3();
    }
}
