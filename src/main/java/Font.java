/*
 * Loads a multi-frame sprite or glyph set from a block-structured binary stream and draws its
 * frames. read parses a header, then top-level blocks (origin, pairs, default bounds, pose
 * sequences, an image template slot, a palette check and a character map), then each frame's trim,
 * rules, bounds and images. decodePng rebuilds each image and, when several palettes are given,
 * one extra image per additional palette. Those extra images go into subFonts, which share every
 * geometry array with the main font and differ only in their images. getFrameRect and getFrameData
 * turn 1-based, possibly negative frame numbers into rectangles, and drawFrame and drawGlyph draw
 * from them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵字体渲染类
 * <p>
 * 支持多帧、镜像帧和多调色板变体。
 * 字体数据从输入流或资源文件加载，图像为PNG格式。
 * </p>
 * <p>
 * 字体文件格式:
 * - Byte 1: 帧数量
 * - Short 2: 画布宽度  
 * - Short 3: 画布高度
 * 后续为可选的数据块，通过类型字节识别
 * </p>
 */
final class Font {

  /** PNG文件头魔数 */
  private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

  /** PNG文件尾(IEND块) */
  private static final byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

  /** 调色板数据写入PNG缓冲区的偏移量 */
  private static final int paletteOffset = pngSignature.length + 25;

  /** 基础帧图像数组 */
  Image images[];

  /** 镜像帧图像数组(水平翻转) */
  Image mirrorImages[];

  /** 画布尺寸 [0,0,width,height] */
  short frame[];

  /** 各帧的修剪边界框 */
  short trims[][];

  /** 各帧的偏移矩形 */
  short bounds[][];

  /** 动画帧序列 */
  byte poses[][];

  /** 各动画序列的速度 */
  byte poseSpeeds[];

  /** 二元组数据 */
  short pairs[][];

  /** 各帧的区域数据 */
  short regions[][][];

  /** 总帧数 */
  int frameCount;

  /** 字体原点偏移 [x,y] */
  short origin[];

  /** 子字体数组(其余调色板的变体) */
  Font[] subFonts;

  /**
   * Every field starts empty and read fills them. Sub fonts made in read get their own image
   * arrays and receive the shared arrays at the end of read.
   */
  Font() {
    subFonts = null;
    images = null;
    mirrorImages = null;
    frame = null;
    trims = null;
    bounds = null;
    poses = null;
    poseSpeeds = null;
    pairs = null;
    regions = null;
    frameCount = 0;
    origin = null;
  }

  /**
   * 读取字体数据
   * <p>
   * 字体文件使用多个数据块格式，每个块由类型ID和数据组成。
   * </p>
   * 
   * @param in       输入流
   * @param palettes 调色板数组(用于颜色变体)
   * @throws IOException 读取错误
   */
  private void read(InputStream in, byte[][] palettes) throws IOException {
    // blockLen is reused by the top-level block loop and by every per-frame block loop.
    int blockLen = 0;
    byte[] pngBuf = null;
    short[] frameBounds = null;
    short[] defaultBounds = null;
    // Without palettes this is 1, so no subFonts are created.
    int paletteCount = palettes == null ? 1 : palettes.length;
    frameCount = ResourceTable.readByte(in);

    // 读取画布尺寸
    short canvasWidth = (short) ResourceTable.readShort(in);
    short canvasHeight = (short) ResourceTable.readShort(in);
    // A zero width or height selects the shared Game.emptyRect, which drawFrame treats as having
    // no canvas to reflect within.
    frame = canvasWidth != 0 && canvasHeight != 0 ? (new short[] {
        0, 0, canvasWidth, canvasHeight }) : Game.emptyRect;

    // 处理块头中的各种数据
    int blockCount = ResourceTable.readByte(in);
    for (int i = 0; i < blockCount; i++) {
      byte blockType;
      // A negative type byte is followed by a two-byte length, and a non-negative one by a
      // one-byte length. For example, the template block (type -2) uses readShort and the origin
      // block (type 3) uses readByte.
      if ((blockType = (byte) in.read()) < 0) {
        blockLen = ResourceTable.readShort(in);
      } else {
        blockLen = ResourceTable.readByte(in);
      }

      // Types 3, 1, 8 and -1 read a fixed or self-described amount and ignore blockLen. The pair,
      // template and character-map handlers size themselves from it.
      if (blockType == 3) {
        // 读取字体原点
        origin = new short[2];
        origin[0] = ResourceTable.readByte(in);
        origin[1] = ResourceTable.readByte(in);
      } else if (blockType == 2) {
        // 读取二元组数组(字节)
        pairs = new short[blockLen / 2][2];
        for (int j = 0; j < pairs.length; j++) {
          pairs[j][0] = ResourceTable.readByte(in);
          pairs[j][1] = ResourceTable.readByte(in);
        }
      } else if (blockType == -8) {
        // 读取二元组数组(短整型)
        pairs = new short[blockLen / 4][2];
        for (int j = 0; j < pairs.length; j++) {
          pairs[j][0] = (short) ResourceTable.readShort(in);
          pairs[j][1] = (short) ResourceTable.readShort(in);
        }
      } else if (blockType == 1) {
        // 读取默认偏移矩形
        defaultBounds = new short[] {
            ResourceTable.readByte(in), ResourceTable.readByte(in),
            ResourceTable.readByte(in), ResourceTable.readByte(in) };
      } else if (blockType == 8) {
        // 读取默认偏移矩形(短整型)
        defaultBounds = new short[] {
            (short) ResourceTable.readShort(in),
            (short) ResourceTable.readShort(in),
            (short) ResourceTable.readShort(in),
            (short) ResourceTable.readShort(in) };
      } else if (blockType == -1) {
        // 读取动画序列
        int poseCount = ResourceTable.readByte(in);
        // A later -1 block replaces both arrays.
        poseSpeeds = new byte[poseCount];
        poses = new byte[poseCount][];
        for (int j = 0; j < poseCount; j++) {
          poseSpeeds[j] = (byte) ResourceTable.readByte(in);
          short poseLength;
          // A pose length of 0 leaves a null entry rather than an empty array.
          if ((poseLength = ResourceTable.readByte(in)) > 0) {
            poses[j] = new byte[poseLength];
            ResourceTable.readBytes(in, poses[j], 0, poses[j].length);
          } else {
            poses[j] = null;
          }
        }
      } else if (blockType == -2) {
        // 读取PNG模板数据
        pngBuf = new byte[blockLen];
        ResourceTable.readBytes(in, pngBuf, 0, pngBuf.length);
      } else if (blockType != 5) {
        if (blockType == 6) {
          // 读取调色板配置
          ResourceTable.readByte(in);
          blockLen = ResourceTable.readShort(in);
          if (palettes == null)
            throw new IllegalArgumentException("Palette error");

          for (int j = 0; j < palettes.length; j++) {
            if (palettes[j].length != blockLen)
              throw new IllegalArgumentException("Palette size error");
          }
        } else if (blockType == -3) {
          // 读取自定义字符映射
          StringBuffer charMap = new StringBuffer(blockLen >> 1);
          for (int t = 0; t < blockLen; t += 2) {
            // Each character is two bytes, low byte first, so the bytes 65 and 0 give char 65.
            charMap.append((char) (in.read() + (in.read() << 8)));
          }
          // The mapping is handed to TextLoader as a whole and is not stored in this font.
          TextLoader.setCharMap(charMap.toString());
        } else {
          ResourceTable.skipBytes(in, blockLen);
        }
      }
    }

    // 分配图像数组
    images = new Image[frameCount];
    // subFonts[k] holds palette k + 1, which matches paletteImages[k] as decodePng fills it.
    if (paletteCount > 1) {
      subFonts = new Font[paletteCount - 1];
      for (int i = 0; i < subFonts.length; i++) {
        subFonts[i] = new Font();
        subFonts[i].images = new Image[images.length];
      }
    }

    // One scratch array is reused for every decodePng call. Its entries are copied into subFonts
    // right after each call, before the next call overwrites them.
    Image[] paletteImages = null;

    // 多个调色板时为其余调色板准备图像缓冲
    if (((palettes == null || palettes.length <= 1)))
      paletteImages = null;
    else
      paletteImages = new Image[palettes.length - 1];

    trims = new short[frameCount][];
    for (int i = 0; i < trims.length; i++)
      trims[i] = null;

    // 逐帧读取数据
    for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
      // Two bytes per frame give the trim offset. If both are zero, the trim stays null until a
      // size block or the image sets it.
      short trimX = ResourceTable.readByte(in);
      short trimY = ResourceTable.readByte(in);
      if ((trimX | trimY) != 0)
        trims[frameIndex] = new short[] {
            trimX, trimY, 0, 0 };

      frameBounds = null;

      int frameBlockCount = ResourceTable.readByte(in);
      for (int j = 0; j < frameBlockCount; j++) {
        byte frameBlockType;
        if ((frameBlockType = (byte) in.read()) < 0) {
          blockLen = ResourceTable.readShort(in);
        } else {
          blockLen = ResourceTable.readByte(in);
        }

        if (frameBlockType == 4) {
          // 读取帧尺寸
          short frameWidth = ResourceTable.readByte(in);
          short frameHeight = ResourceTable.readByte(in);
          // A size block creates a trim with a zero offset, or fills in the size of a trim the
          // offset bytes already made.
          if (trims[frameIndex] == null) {
            trims[frameIndex] = new short[] {
                0, 0, frameWidth, frameHeight };
          } else {
            trims[frameIndex][2] = frameWidth;
            trims[frameIndex][3] = frameHeight;
          }
        } else if (frameBlockType == 2 || frameBlockType == -8) {
          // 读取区域映射规则
          short[][] rules;
          if (frameBlockType == 2) {
            rules = new short[blockLen / 2][2];
            for (int i = 0; i < rules.length; i++) {
              rules[i][0] = ResourceTable.readByte(in);
              rules[i][1] = ResourceTable.readByte(in);
            }
          } else {
            rules = new short[blockLen / 4][2];
            for (int i = 0; i < rules.length; i++) {
              rules[i][0] = (short) ResourceTable.readShort(in);
              rules[i][1] = (short) ResourceTable.readShort(in);
            }
          }

          // regions is allocated at the first frame that has a rule block, and frames without one
          // keep a null entry.
          if (regions == null) {
            regions = new short[frameCount][][];
            for (int i = 0; i < regions.length; i++) {
              regions[frameIndex] = null;
            }
          }
          regions[frameIndex] = rules;
        } else if (frameBlockType == 1) {
          // 读取帧偏移矩形
          frameBounds = new short[] {
              ResourceTable.readByte(in),
              ResourceTable.readByte(in),
              ResourceTable.readByte(in),
              ResourceTable.readByte(in) };
        } else if (frameBlockType == 8) {
          // 读取帧偏移矩形(短整型)
          frameBounds = new short[] {
              (short) ResourceTable.readShort(in), (short) ResourceTable.readShort(in),
              (short) ResourceTable.readShort(in), (short) ResourceTable.readShort(in) };
        } else {
          // 读取镜像图像
          if (frameBlockType != -4) {
            ResourceTable.skipBytes(in, blockLen);
          } else {
            // The mirror arrays are allocated at the first -4 block, for the main font and for
            // every sub font.
            if (mirrorImages == null) {
              mirrorImages = new Image[images.length];
              if (subFonts != null) {
                for (int k = 0; k < subFonts.length; k++)
                  subFonts[k].mirrorImages = new Image[images.length];
              }
            }
            // The same template and palettes are passed in, so each mirror image gets the same
            // palette variants as the normal image.
            mirrorImages[frameIndex] = decodePng(in, blockLen, pngBuf, palettes, paletteImages);
            if (mirrorImages[frameIndex] != null && paletteImages != null) {
              for (int k = 0; k < paletteImages.length; k++)
                subFonts[k].mirrorImages[frameIndex] = paletteImages[k];
            }
          }
        }
      }

      // 记录偏移矩形，帧未设置时使用默认值
      if (frameBounds != null || defaultBounds != null) {
        if (bounds == null) {
          bounds = new short[frameCount][];
          for (int k = 0; k < frameCount; k++) {
            bounds[k] = null;
          }
        }
        bounds[frameIndex] = frameBounds != null ? frameBounds : defaultBounds;
      }

      // Once an origin block has been read, only frame 0 reads an image (the glyph atlas). Later
      // frames are described by their trims alone and read no image length.
      if (origin == null || frameIndex == 0) {
        // 读取图像长度
        int imageLen;
        // A length of 0 or less marks a frame with no image. Its trim becomes Game.emptyRect, so
        // drawFrame skips it.
        if ((imageLen = ResourceTable.readInt(in)) > 0) {
          images[frameIndex] = decodePng(in, imageLen, pngBuf, palettes, paletteImages);
          if (paletteImages != null) {
            for (int k = 0; k < paletteImages.length; k++) {
              subFonts[k].images[frameIndex] = paletteImages[k];
            }
          }

          // Without an origin, the trim size is taken from the decoded image whenever an offset
          // exists or the size differs from the canvas, which overrides any type 4 size. For
          // example, a 32x32 canvas and a 20x10 image with no offset give [0,0,20,10]. An image
          // exactly the canvas size with no offset keeps a null trim, so the canvas rectangle is
          // used.
          if (origin == null && (trims[frameIndex] != null ||
              images[frameIndex].getWidth() != frame[2] ||
              images[frameIndex].getHeight() != frame[3])) {
            if (trims[frameIndex] == null) {
              trims[frameIndex] = new short[] {
                  0, 0, (short) images[frameIndex].getWidth(), (short) images[frameIndex].getHeight() };
            } else {
              trims[frameIndex][2] = (short) images[frameIndex].getWidth();
              trims[frameIndex][3] = (short) images[frameIndex].getHeight();
            }
          }
        } else {
          if (subFonts != null) {
            for (int i = 0; i < subFonts.length; i++)
              subFonts[i].images[frameIndex] = null;
          }
          images[frameIndex] = null;
          trims[frameIndex] = Game.emptyRect;
        }
      }
    }

    // 子字体共享帧数据
    if (subFonts != null) {
      // These are the same array objects, not copies, so a change to a trim in one font shows in
      // all of them.
      for (int i = 0; i < subFonts.length; i++) {
        subFonts[i].frame = frame;
        subFonts[i].trims = trims;
        subFonts[i].bounds = bounds;
        subFonts[i].poses = poses;
        subFonts[i].poseSpeeds = poseSpeeds;
        subFonts[i].pairs = pairs;
        subFonts[i].regions = regions;
        subFonts[i].frameCount = frameCount;
        subFonts[i].origin = origin;
      }
    }
  }

  /**
   * 从输入流加载字体
   */
  static final Font load(InputStream in, byte[][] palettes) throws IOException {
    // The stream is not closed here; the caller keeps ownership of it.
    Font font = new Font();
    font.read(in, palettes);
    return font;
  }

  /**
   * 从资源文件加载字体
   * <p>
   * 字体文件格式为：帧数量(1字节) + 画布宽度(2字节) + 画布高度(2字节) + 数据块
   * </p>
   */
  static final Font load(String resourcePath, byte[][] palettes) throws IOException {
    Font font = new Font();
    InputStream in = resourcePath.getClass().getResourceAsStream(resourcePath);
    font.read(in, palettes);
    in.close();
    return font;
  }

  /**
   * Rebuilds a complete image file in memory from a stripped record. It writes the signature,
   * reads 25 bytes from the stream, leaves a slot filled from the template, reads the remaining
   * length - 25 bytes and appends the trailer.
   */
  static final Image decodePng(InputStream in, int length, byte[] template, byte[][] palettes, Image[] paletteImages) throws IOException {
    Image image = null;
    int offset = 0;
    // 计算调色板数据长度
    int slotLength = template != null ? template.length : (
        palettes != null ? palettes[0].length : 0);

    // For example, length 100 with a 48-byte template gives 100 + 8 + 12 + 48 = 168, laid out as 8
    // + 25 + 48 + 75 + 12.
    byte[] pngData = new byte[length + pngSignature.length + pngTrailer.length + slotLength];
    System.arraycopy(pngSignature, 0, pngData, 0, pngSignature.length);

    offset = 0 + pngSignature.length;
    ResourceTable.readBytes(in, pngData, offset, 25);
    offset += 25;
    if (template != null) {
      System.arraycopy(template, 0, pngData, offset, template.length);
    }

    // The slot is skipped even without a template, so it holds zeros until a palette is copied
    // over it.
    offset += slotLength;
    ResourceTable.readBytes(in, pngData, offset, length - 25);
    System.arraycopy(pngTrailer, 0, pngData, offset + (length - 25), pngTrailer.length);

    // 加载图像
    if (palettes != null) {
      for (int i = 0; i < palettes.length; i++) {
        // Each palette overwrites the same bytes at paletteOffset, 8 + 25 = 33, in the shared
        // buffer before its image is created.
        System.arraycopy(palettes[i], 0, pngData, paletteOffset, palettes[i].length);
        // Palette 0's image is returned; the others go to paletteImages[i - 1], which must hold
        // palettes.length - 1 entries.
        if (i == 0)
          image = Image.createImage(pngData, 0, pngData.length);
        else
          paletteImages[i - 1] = Image.createImage(pngData, 0, pngData.length);
      }
    } else {
      // With no palettes the buffer is decoded once, with whatever the template put in the slot.
      image = Image.createImage(pngData, 0, pngData.length);
    }
    return image;
  }

  /**
   * 获取指定索引的子字体
   * <p>
   * 索引0返回自身。
   * </p>
   * 
   * @param index 子字体索引
   * @return 对应的Font对象
   */
  final Font withPalette(int index) {
    // Index k > 0 selects palette k. An index with no matching sub font throws.
    return index == 0 ? this : this.subFonts[index - 1];
  }

  /**
   * 获取指定帧的矩形区域
   * <p>
   * 返回的矩形定义了帧图像在画布中的位置和大小。
   * </p>
   * 
   * @param frameIndex 帧索引
   * @return 矩形数组[x,y,width,height]
   */
  final short[] getFrameRect(int frameIndex) {
    short rect[] = null;

    // Frame numbers are 1-based and may be negative for mirrored use, and 0 means no frame. For
    // example, both 3 and -3 map to trim index 2.
    if (frameIndex != 0) {
      if (frameIndex < 0)
        frameIndex = -frameIndex;
      frameIndex--;

      // A missing trims array or a null trim falls back to the canvas rectangle.
      if ((this.trims == null || (rect = this.trims[frameIndex]) == null))
        rect = this.frame;
    } else {
      rect = Game.emptyRect;
    }
    return rect;
  }

  /**
   * 获取指定帧的偏移矩形
   * <p>
   * 未设置偏移矩形时返回帧矩形。
   * </p>
   * 
   * @param frameIndex 帧索引
   * @return 偏移矩形
   */
  final short[] getFrameData(int frameIndex) {
    short rect[] = Game.emptyRect;

    if (frameIndex != 0) {
      int index = frameIndex;
      if (frameIndex < 0)
        index = -index;
      index--;

      // The original signed number is passed on, because getFrameRect does its own sign handling.
      if ((this.bounds == null || this.bounds[index] == null))
        rect = this.getFrameRect(frameIndex);
      else
        rect = this.bounds[index];
    }
    return rect;
  }

  /**
   * 绘制指定帧到屏幕
   * <p>
   * 负值帧索引会切换镜像状态；有镜像图像时使用镜像图像绘制。
   * </p>
   * 
   * @param g          图形上下文
   * @param x          目标X坐标
   * @param y          目标Y坐标
   * @param frameIndex 帧索引(负值切换镜像)
   * @param flipFlag   为2时镜像绘制
   */
  final void drawFrame(Graphics g, int x, int y, int frameIndex, int flipFlag) {
    if (frameIndex != 0) {
      short[] frameRect;
      // This is an identity check, so only the shared Game.emptyRect skips drawing: frame 0, an
      // imageless frame, or an untrimmed frame on a zero-size canvas.
      if (((frameRect = this.getFrameRect(frameIndex)) == Game.emptyRect))
        return;

      // 1. 确定最终镜像标志
      int finalFlip = flipFlag == 2 ? 1 : 0;

      // 2. 如果frameIndex为负，切换镜像状态
      if (frameIndex < 0) {
        // A negative frame inverts the flip, so flipFlag 2 with frame -1 draws unmirrored.
        finalFlip = finalFlip == 0 ? 1 : 0;
        frameIndex = -frameIndex - 1;
      } else {
        frameIndex--;
      }

      // Fonts with an origin are drawn through drawGlyph instead.
      if (this.origin != null)
        return;

      // When mirrored, the trim is reflected within the canvas width: with a canvas of 32, trim x
      // 4 and width 10 give 32 - 14 = 18. If the frame has no mirror image, the normal image is
      // drawn at its unreflected offset.
      int adjustX;
      int adjustY = frameRect[1];
      Image sourceImage;

      // 3. 根据最终标志决定如何调整偏移和选择图像
      if (finalFlip != 0 && this.mirrorImages != null && this.mirrorImages[frameIndex] != null) {
        // 使用镜像图像，X偏移按画布宽度翻转
        adjustX = this.frame == Game.emptyRect
            ? frameRect[0]
            : (this.frame[2] - (frameRect[0] + frameRect[2]));
        sourceImage = this.mirrorImages[frameIndex];
      } else {
        // 使用原图和原始偏移
        adjustX = frameRect[0];
        sourceImage = this.images[frameIndex];
      }
      // Anchor 0 is treated as top-left by MIDP Graphics.
      g.drawImage(sourceImage, adjustX + x, adjustY + y, 0);
    }
  }

  /**
   * 获取字形的矩形区域
   * <p>
   * 字形字节c(1..n)即第c帧，其矩形为字形在图集中的位置和大小。
   * </p>
   *
   * @param c 字形字节
   * @return 矩形数组[x,y,width,height]
   */
  final short[] getGlyph(int c) {
    // Glyph byte c is simply frame c, so the same sign and 1-based rules apply.
    return this.getFrameRect(c);
  }

  /**
   * 绘制一个字形
   * <p>
   * 带原点块的字体只有第0帧持有图像(字形图集)，字形从图集中按其帧矩形截取绘制。
   * </p>
   *
   * @param g     图形上下文
   * @param x     目标X坐标
   * @param y     目标Y坐标
   * @param c     字形字节
   * @param flags 变换标志(Sprite.TRANS_*)
   */
  final void drawGlyph(Graphics g, int x, int y, int c, int flags) {
    // The rectangle selects a region of the atlas in images[0], and the draw is shifted by origin.
    // Both are only set for a font loaded with an origin block.
    short[] rect = this.getFrameRect(c);
    g.drawRegion(this.images[0], rect[0], rect[1], rect[2], rect[3], flags, x + this.origin[0], y + this.origin[1], 0);
  }
}
