import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into src/main/resources: blank art (one flat colour per
 * image), a silent a.mid, and res.dat and img.dat in the format that WindGameCanvas.loadResources,
 * loadFrames, loadSpriteGroupImages and decodeImages read. Run from the project root with
 * "java tools/ResourceWriter.java"; the build does not run it.
 */
public final class ResourceWriter
{
    private static final File OUT = new File("src/main/resources");

    // Images in img.dat: {width, height, colour}
    private static final int[][] IMAGES = {
        {16, 16, 0xDDEEFF},                     // 0 title and menu grid tile
        {16, 16, 0x224488},                     // 1 panel and frame pieces
        {64, 44, 0xEEDD99},                     // 2 select screens: pedestal and stat panels
        {64, 76, 0xCC4444}, {64, 76, 0xDDBB55}, {64, 76, 0x44AA44}, // 3..5 levels 0..2
        {30, 26, 0xFF88CC}, {30, 28, 0x8888FF}, {28, 30, 0xFFAA33}, {28, 28, 0xAA66DD}, // 6..9 princesses
        {32, 120, 0xFFDD00},                    // 10 race sprites and HUD
        {40, 24, 0xFFFFFF},                     // 11 cloud
        {32, 32, 0x88CCFF}};                    // 12 track strip tile

    // Cells: {image, source x, source y, width, height}
    private static final int[][] CELLS = {
        {0, 0, 0, 16, 16},                      // 0 grid tile
        {1, 0, 0, 8, 8},                        // 1 corner
        {1, 0, 0, 10, 3},                       // 2 panel edge, across
        {1, 0, 0, 3, 10},                       // 3 panel edge, down
        {1, 0, 0, 16, 3},                       // 4 frame edge, across
        {1, 0, 0, 3, 16},                       // 5 frame edge, down
        {2, 0, 0, 40, 6},                       // 6 pedestal
        {2, 0, 0, 64, 28},                      // 7 level stat panel
        {2, 0, 0, 64, 44},                      // 8 princess stat panel
        {3, 0, 0, 48, 32}, {4, 0, 0, 48, 32}, {5, 0, 0, 48, 32}, // 9..11 level pictures
        {6, 0, 0, 30, 26}, {7, 0, 0, 30, 28}, {8, 0, 0, 28, 30}, {9, 0, 0, 28, 28}, // 12..15 princesses
        {12, 0, 0, 32, 32},                     // 16 strip tile
        {11, 0, 0, 40, 24},                     // 17 cloud
        {10, 0, 0, 12, 12},                     // 18 chest
        {10, 0, 0, 6, 6},                       // 19 small mark
        {10, 0, 0, 4, 120},                     // 20 goal post
        {10, 0, 0, 12, 8},                      // 21 goal flag
        {10, 0, 0, 16, 24},                     // 22 large digit
        {10, 0, 0, 8, 10},                      // 23 small digit
        {10, 0, 0, 16, 3},                      // 24 bar frame piece
        {10, 0, 0, 10, 10},                     // 25 wind arrow
        {3, 0, 0, 64, 76}, {4, 0, 0, 64, 76}, {5, 0, 0, 64, 76}}; // 26..28 level scenery

    // Sprite groups, referred to by entries with the top bit set
    private static final int[][] SPRITE_GROUPS = {
        {entry(20, 0, 0), entry(21, 6, -56)}};  // 0 goal

    private static final int GOAL = 0x80000000;

    // Frame groups 0..21: {image list, frame entries}
    private static final int[][][] FRAME_GROUPS = {
        {{0}, {entry(0, 0, 0), entry(0, 0, 0)}},                                    // 0 grid
        {{1}, panelPieces(2, 3)},                                                   // 1 panel
        {{2}, {entry(6, 0, 0)}},                                                    // 2 pedestal
        {{2}, {entry(7, 0, -14), entry(8, 0, -22)}},                                // 3 stat panels
        {{3, 4, 5}, {entry(9, 0, 16), entry(10, 0, 16), entry(11, 0, 16)}},         // 4 level pictures
        {{3, 4, 5}, {entry(9, 0, 26), entry(10, 0, 26), entry(11, 0, 26)}},         // 5 select backdrop
        {{1}, panelPieces(4, 5)},                                                   // 6 text frame
        {{12}, {entry(16, 16, 16)}},                                                // 7 strip tile
        {{11}, {entry(17, 0, 0)}},                                                  // 8 cloud
        {{10}, {entry(18, 0, 0)}},                                                  // 9..12 chests
        {{10}, {entry(18, 0, 0)}},
        {{10}, {entry(18, 0, 0)}},
        {{10}, {entry(18, 0, 0)}},
        {{10}, {entry(19, 0, -16), entry(19, 0, -16), entry(19, 0, -16)}},         // 13 buffs
        {{10}, {GOAL}},                                                             // 14 goal
        {{10}, {entry(22, 0, 0), entry(22, 0, 0), entry(22, 0, 0)}},                // 15 countdown
        {{10}, {entry(22, 0, 0), entry(22, 0, 0), entry(22, 0, 0), entry(22, 0, 0)}}, // 16 final rank
        {{10}, {entry(19, 0, 6), entry(19, 0, 6), entry(19, 0, 6), entry(19, 0, 6), entry(19, -3, 6)}}, // 17 markers
        {{10}, {entry(23, -4, 5), entry(23, -4, 5), entry(23, -4, 5), entry(23, -4, 5), entry(23, -4, 5)}}, // 18 rank
        {{10}, {entry(24, 8, 1), entry(24, 8, 1), entry(24, 8, 1)}},                // 19 bar frame, top
        {{10}, {entry(24, -8, -1), entry(24, -8, -1), entry(24, -8, -1)}},          // 20 bar frame, bottom
        {{10}, {entry(25, 0, 0), entry(25, 0, 0), entry(25, 0, 0), entry(25, 0, 0), entry(25, 0, 0), entry(25, 0, 0)}}}; // 21 wind

    // Table 5 groups: the menu, then each level
    private static final String[] GROUP_NAMES = {"menu", "level0", "level1", "level2"};
    private static final int[][] GROUP_IMAGES = {{6, 7, 8, 9}, {6, 7, 8, 9, 3}, {6, 7, 8, 9, 4}, {6, 7, 8, 9, 5}};

    public static void main(String[] args) throws IOException
    {
        OUT.mkdirs();

        writePng("1.png", 96, 48, 0xFFCC66);
        writePng("2.png", 96, 48, 0x6699CC);
        writePng("g.png", 120, 40, 0xFF6699);
        writePng("8.png", 27, 18, 0xFFFFFF);
        writePng("9.png", 72, 72, 0x555577);
        writePng("n.png", 50, 7, 0xFFFFFF);

        for (int i=0;i<3;i++)
            writePng("s"+i+".png", 200, 84, 0xEEF4FF);

        for (int i=0;i<4;i++)
            writePng("p"+i+".png", 72, 24, IMAGES[6+i][2]);

        writeMidi();
        writeData();
    }

    /**
     * Frames 0..3 are the corners, 4 and 5 the top and bottom edges, 6 and 7 the left and right.
     */
    private static final int[] panelPieces(int across, int down)
    {
        int[] pieces = new int[8];

        for (int i=0;i<4;i++)
            pieces[i] = entry(1, 0, 0);

        pieces[4] = entry(across, 0, 1);
        pieces[5] = entry(across, 0, -1);
        pieces[6] = entry(down, 1, 0);
        pieces[7] = entry(down, -1, 0);

        return pieces;
    }

    // The frame entry that drawSpriteGroup reads: cell index, then x and y offsets biased by 512
    private static final int entry(int cell, int x, int y)
    {
        return cell<<20 | (x+512)<<10 | (y+512);
    }

    private static final byte[] png(int width, int height, int colour) throws IOException
    {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();

        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);

        return out.toByteArray();
    }

    private static final void writePng(String name, int width, int height, int colour) throws IOException
    {
        write(name, png(width, height, colour));
    }

    private static final void write(String name, byte[] data) throws IOException
    {
        FileOutputStream out = new FileOutputStream(new File(OUT, name));
        out.write(data);
        out.close();
    }

    /**
     * A Standard MIDI file, format 0, one track that holds no note: one silent 4/4 bar at 96
     * ticks per quarter note, then the end of the track.
     */
    private static final void writeMidi() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);

        byte[] track = {(byte)0x83, 0x00, (byte)0xFF, 0x2F, 0x00};

        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);

        write("a.mid", bytes.toByteArray());
    }

    /**
     * img.dat holds each image as a 2-byte length and its PNG, back to back. res.dat holds a header
     * of six int tables (3: image offsets, 4: frame data offset, one entry per frame group, 5: the
     * table 5 group offsets), then the skipped string, string table and int table, the cells, the
     * sprite groups, the animations, the frame data and the table 5 groups.
     */
    private static final void writeData() throws IOException
    {
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(images);
        int[] imageOffsets = new int[IMAGES.length];

        for (int i=0;i<IMAGES.length;i++)
        {
            byte[] data = png(IMAGES[i][0], IMAGES[i][1], IMAGES[i][2]);

            imageOffsets[i] = imageOut.size();
            imageOut.writeShort(data.length);
            imageOut.write(data);
        }

        write("img.dat", images.toByteArray());

        int headerSize = 4 + 6*2 + 4*(IMAGES.length + FRAME_GROUPS.length + GROUP_NAMES.length);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);

        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(0);

        out.writeShort(CELLS.length);

        for (int i=0;i<CELLS.length;i++)
        {
            out.writeInt(CELLS[i][0]<<24 | (CELLS[i][1]+2048)<<12 | (CELLS[i][2]+2048));
            out.writeInt(CELLS[i][3]<<12 | CELLS[i][4]);
        }

        out.writeShort(SPRITE_GROUPS.length);

        for (int i=0;i<SPRITE_GROUPS.length;i++)
            writeInts(out, SPRITE_GROUPS[i]);

        // Sheets 0..3 are the princesses (level, up, down flight); 4..6 the level scenery
        out.writeByte(7);

        for (int i=0;i<7;i++)
        {
            out.writeInt(0);

            if (i < 4)
            {
                out.writeByte(3);

                for (int j=0;j<3;j++)
                    writeInts(out, new int[] {entry(12+i, 0, 0)});
            }
            else
            {
                // The scenery fills world rows 64..140, between the two cloud bands
                out.writeByte(4);

                for (int j=0;j<4;j++)
                    writeInts(out, new int[] {entry(26+i-4, 32, 38)});
            }
        }

        int[] frameOffsets = new int[FRAME_GROUPS.length];
        frameOffsets[0] = headerSize + out.size();

        for (int i=0;i<FRAME_GROUPS.length;i++)
        {
            writeShorts(out, FRAME_GROUPS[i][0]);
            writeInts(out, FRAME_GROUPS[i][1]);
        }

        int[] groupOffsets = new int[GROUP_NAMES.length];

        for (int i=0;i<GROUP_NAMES.length;i++)
        {
            groupOffsets[i] = headerSize + out.size();
            out.writeUTF(GROUP_NAMES[i]);
            writeShorts(out, GROUP_IMAGES[i]);
        }

        ByteArrayOutputStream res = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(res);

        header.writeInt(6<<24);

        for (int i=0;i<3;i++)
            header.writeShort(0);

        writeInts(header, imageOffsets);
        writeInts(header, frameOffsets);
        writeInts(header, groupOffsets);

        if (header.size() != headerSize)
            throw new IllegalStateException("header size");

        header.write(body.toByteArray());

        write("res.dat", res.toByteArray());
    }

    private static final void writeInts(DataOutputStream out, int[] values) throws IOException
    {
        out.writeShort(values.length);

        for (int i=0;i<values.length;i++)
            out.writeInt(values[i]);
    }

    private static final void writeShorts(DataOutputStream out, int[] values) throws IOException
    {
        out.writeShort(values.length);

        for (int i=0;i<values.length;i++)
            out.writeShort(values[i]);
    }
}
