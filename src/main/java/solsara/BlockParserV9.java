package solsara;

/** Parser picked by {@link BlockParser#createInstance} for this database version; the block layouts it reads are BlockParser's. */
final class BlockParserV9 extends BlockParser {
    BlockParserV9() {
        reader = new BlockReader3();
    }
}
