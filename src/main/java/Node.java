import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏对象基类
 * <p>
 * 提供位置、状态标志位、边界计算、对齐以及定点数几何工具方法。
 * </p>
 */
class Node {
  /** 节点类型标识 */
  byte type = 0;
  /** 状态标志位 */
  int stateFlags;
  /** 当前位置(定点数) */
  int[] position = { 0, 0 };
  /** 设置位置时同时记录的位置(定点数) */
  int[] prevPosition = { 0, 0 };
  /** 节点尺寸 */
  int[] size = { 0, 0 };
  /** 速度(定点数) */
  int[] velocity = { 0, 0 };

  /** 静态随机数生成器 */
  static Random random;

  /** 用于临时计算的矩形缓冲区 */
  private static int[] rect = new int[4];

  /** 全局默认颜色 - RGB格式 */
  static int defaultColor = 16777215;

  /** 全局默认背景颜色 - RGB格式 */
  static int defaultBackColor = 24831;

  /** 全局计数器 */
  static int globalCounter;

  /** 对游戏关卡的引用 */
  static BrickLevel current;

  /**
   * 更新节点状态
   * <p>
   * 子类应该重写此方法以实现特定的节点逻辑。
   * 默认实现为空，节点不执行任何操作。
   * </p>
   */
  void update() {
  }

  /**
   * 绘制节点内容
   * <p>
   * 子类重写此方法以实现自定义渲染。
   * 默认实现为空，不进行任何渲染。
   * </p>
   * 
   * @param g 图形上下文，用于绘制
   */
  void paint(Graphics g) {
  }

  /**
   * 绘制节点覆盖层
   * <p>
   * 在主内容之后绘制。默认实现为空。
   * </p>
   * 
   * @param g 图形上下文
   */
  void paintOverlay(Graphics g) {
  }

  /**
   * 获取默认颜色
   * 
   * @return RGB颜色值
   */
  final int getDefaultColor() {
    return defaultColor;
  }

  /**
   * 获取默认背景颜色
   * 
   * @return 颜色值
   */
  final int getDefaultBackColor() {
    return defaultBackColor;
  }

  /**
   * 获取全局计数器值
   * 
   * @return 当前计数器值
   */
  final int getCounter() {
    return globalCounter;
  }

  /**
   * 检查节点是否设置了指定的所有标志
   * 
   * @param flags 要检查的标志位掩码
   * @return 如果所有指定标志都已设置则返回true
   */
  final boolean hasFlag(int flags) {
    // Every bit of flags must be set, so a mask of 0 always passes.
    if ((stateFlags & flags) == flags) {
      return true;
    }
    return false;
  }

  /**
   * 检查节点是否设置了指定标志且未设置排除标志
   * 
   * @param require 必须设置的标志位
   * @param exclude 必须清除的标志位
   * @return 满足条件则返回true
   */
  final boolean checkFlag(int require, int exclude) {
    // A bit that is in both require and exclude can never pass, because it would have to be set
    // and clear at once.
    if ((stateFlags & require) == require && (stateFlags & exclude) == 0) {
      return true;
    }
    return false;
  }

  /**
   * 检查节点是否设置了任一指定标志
   * 
   * @param flags 要检查的标志位掩码
   * @return 如果任一标志被设置则返回true
   */
  final boolean hasAnyFlag(int flags) {
    // Any one bit is enough here, unlike hasFlag, so a mask of 0 always fails.
    if ((stateFlags & flags) != 0) {
      return true;
    }
    return false;
  }

  /**
   * 切换节点的标志状态
   * <p>
   * 对指定的标志进行取反操作。
   * </p>
   * 
   * @param flag 要切换的标志位
   * @return 切换后的标志状态
   */
  final boolean toggleFlag(int flag) {
    // For a multi-bit flag this returns true if any of its bits is set after the toggle, not only
    // if all of them are.
    this.stateFlags ^= flag;
    if ((stateFlags & flag) != 0) {
      return true;
    }
    return false;
  }

  /**
   * 批量设置节点标志
   * 
   * @param mask  标志位掩码
   * @param state true为设置标志，false为清除标志
   */
  final void setFlag(int mask, boolean state) {
    if (state) {
      this.stateFlags |= mask;
      return;
    }
    this.stateFlags &= ~mask;
  }

  /**
   * 精确控制节点标志状态
   * <p>
   * 可以同时设置和清除标志。
   * </p>
   * 
   * @param setMask   要设置的标志位
   * @param clearMask 要清除的标志位
   */
  final void setAndClearFlags(int setMask, int clearMask) {
    // The clear runs after the set, so a bit in both masks ends up cleared.
    this.stateFlags |= setMask;
    this.stateFlags &= ~clearMask;
  }

  /**
   * 重置节点状态
   * <p>
   * 清除所有标志位。
   * </p>
   */
  void reset() {
    // Only the flags are cleared; position, prevPosition and size keep their values.
    this.stateFlags = 0;
  }

  /**
   * 子类可重写的回调，默认实现为空。
   * 
   * @param eventId 事件ID
   * @param arg     事件参数
   */
  void onEvent(int eventId, int arg) {
  }

  /**
   * 获取节点中心点X坐标
   * 
   * @return X坐标(定点数)
   */
  final int getCenterX() {
    // Half the width in fixed point. For example, width 10 becomes 2560, so the centre is position +
    // 1280, which is 5 units right.
    return this.position[0] + (this.getPixelWidth() >> 1);
  }

  /**
   * 获取节点中心点Y坐标
   * 
   * @return Y坐标(定点数)
   */
  final int getCenterY() {
    return this.position[1] + (this.getPixelHeight() >> 1);
  }

  /**
   * 获取节点宽度(整数)
   * <p>
   * 子类应重写此方法返回正确的宽度。
   * </p>
   * 
   * @return 节点宽度
   */
  int getWidth() {
    return 0;
  }

  /**
   * 获取节点高度(整数)
   * <p>
   * 子类应重写此方法返回正确的高度。
   * </p>
   * 
   * @return 节点高度
   */
  int getHeight() {
    return 0;
  }

  /**
   * 获取节点高度(定点数)
   * 
   * @return 高度的定点数表示
   */
  int getPixelHeight() {
    return toFixed(this.getHeight());
  }

  /**
   * 获取节点宽度(定点数)
   * 
   * @return 宽度的定点数表示
   */
  int getPixelWidth() {
    return toFixed(this.getWidth());
  }

  /**
   * 获取节点左上角X坐标
   * 
   * @return X坐标(定点数)
   */
  int getLeft() {
    return this.position[0];
  }

  /**
   * 获取节点左上角Y坐标
   * 
   * @return Y坐标(定点数)
   */
  int getTop() {
    return this.position[1];
  }

  /**
   * 获取节点右边界X坐标
   * 
   * @return 右边界X坐标(定点数)
   */
  int getRight() {
    return this.position[0] + this.getPixelWidth();
  }

  /**
   * 获取节点下边界Y坐标
   * 
   * @return 下边界Y坐标(定点数)
   */
  int getBottom() {
    return this.position[1] + this.getPixelHeight();
  }

  /**
   * 设置节点位置
   * <p>
   * 同时更新当前位置和原始位置。
   * </p>
   * 
   * @param x X坐标(定点数)
   * @param y Y坐标(定点数)
   */
  final void setPosition(int x, int y) {
    // prevPosition only changes here, so it holds the last position set through this method even
    // after position is moved directly.
    this.prevPosition[0] = this.position[0] = x;
    this.prevPosition[1] = this.position[1] = y;
  }

  /**
   * 获取节点边界矩形
   * <p>
   * 返回表示节点边界的短整数数组。
   * 子类应重写此方法返回正确的边界信息。
   * </p>
   * 
   * @return 边界矩形数据
   */
  short[] getBounds() {
    return Game.emptyRect;
  }

  /**
   * 获取节点优先级
   * <p>
   * 设置了标志4时返回0，否则返回最大整数。
   * </p>
   * 
   * @return 优先级值
   */
  int getDepth() {
    // Nodes with flag 4 get priority 0; every other node gets Integer.MAX_VALUE.
    return this.hasFlag(4) ? 0 : Integer.MAX_VALUE;
  }

  /**
   * 计算指定位置的边界矩形
   * 
   * @param x      基准X坐标
   * @param y      基准Y坐标
   * @param result 结果数组[left, top, right, bottom]
   */
  final void computeBounds(int x, int y, int[] result) {
    // getBounds gives an x offset, y offset, width and height in whole units, and each is shifted
    // into fixed point before use. For example, x = 1000 with bounds {2, 0, 10, 4} gives left 1512
    // and right 4072.
    short[] bounds = getBounds();

    result[0] = x + toFixed(bounds[0]);
    result[1] = y + toFixed(bounds[1]);
    result[2] = result[0] + toFixed(bounds[2]);
    result[3] = result[1] + toFixed(bounds[3]);
  }

  /**
   * 检查节点边界框是否与指定矩形相交
   * 
   * @param area 测试矩形[left, top, right, bottom]
   * @return 如果相交则返回true
   */
  final boolean intersects(int[] area) {
    // rect is one static buffer that intersects, alignTo and anchorTo all overwrite, so its
    // contents last only until the next such call on any node.
    this.computeBounds(this.position[0], this.position[1], rect);
    return overlaps(rect, area);
  }

  /**
   * 将节点对齐到指定位置
   * <p>
   * 使节点的指定锚点对齐到目标坐标。
   * </p>
   * 
   * @param x       目标X坐标
   * @param y       目标Y坐标
   * @param anchor  锚点标志位(LEFT/CENTER/RIGHT + TOP/VCENTER/BOTTOM)
   * @param useCalc 是否使用计算的边界而非原始位置
   */
  final void alignTo(int x, int y, int anchor, boolean useCalc) {
    if (useCalc) {
      this.computeBounds(this.position[0], this.position[1], rect);
    } else {
      rect[0] = this.position[0];
      rect[1] = this.position[1];
      rect[2] = this.getRight();
      rect[3] = this.getBottom();
    }

    // 13 is LEFT|HCENTER|RIGHT and 50 is TOP|VCENTER|BOTTOM in the Graphics anchor bits. With no
    // bit on an axis, the target coordinate is used as the position unchanged.
    if ((anchor & 13) != 0) {
      // This turns the box into an offset from position plus a width, then moves x back by the anchor
      // point. For example, offset 256 and width 2560 with HCENTER give x -= 256 + 1280.
      rect[2] -= rect[0];
      rect[0] -= this.position[0];
      x -= (anchor & 1) != 0 ? rect[0] + rect[2] / 2
          : ((anchor & 8) != 0 ? rect[0] + rect[2] : rect[0]);
    }

    if ((anchor & 50) != 0) {
      rect[3] -= rect[1];
      rect[1] -= this.position[1];
      y -= (anchor & 2) != 0 ? rect[1] + rect[3] / 2
          : ((anchor & 32) != 0 ? rect[1] + rect[3] : rect[1]);
    }

    this.setPosition(x, y);
  }

  /**
   * 将节点对齐到另一个节点
   * <p>
   * 先按参考锚点求出参考节点上的参考点，再将本节点按自身锚点对齐到该点。
   * </p>
   * 
   * @param other        参考节点
   * @param anchor       本节点的锚点标志位
   * @param refAnchor    参考节点上参考点的锚点标志位
   * @param useCalc      本节点是否使用计算的边界
   * @param otherUseCalc 参考节点是否使用计算的边界
   */
  final void anchorTo(Node other, int anchor, int refAnchor, boolean useCalc, boolean otherUseCalc) {
    // 获取目标节点的边界
    if (otherUseCalc) {
      other.computeBounds(other.position[0], other.position[1], rect);
    } else {
      rect[0] = other.position[0];
      rect[1] = other.position[1];
      rect[2] = other.getRight();
      rect[3] = other.getBottom();
    }

    // 初始化参考点坐标
    int refX = 0;
    int refY = 0;

    // 计算目标节点的参考X坐标
    if ((refAnchor & 13) != 0) {
      // If refAnchor has no horizontal bit, refX stays 0; the same holds for refY below.
      refX = (refAnchor & 1) != 0 ? ((rect[0] + rect[2]) / 2) : ((refAnchor & 8) != 0) ? rect[2] : rect[0];
    }

    // 计算目标节点的参考Y坐标
    if ((refAnchor & 50) != 0) {
      refY = (refAnchor & 2) != 0 ? ((rect[1] + rect[3]) / 2) : ((refAnchor & 32) != 0) ? rect[3] : rect[1];
    }

    // 使用alignTo方法进行实际对齐
    this.alignTo(refX, refY, anchor, useCalc);
  }

  /**
   * 将定点数转换为整数
   * <p>
   * 右移8位。
   * </p>
   * 
   * @param fixed 定点数坐标
   * @return 整数坐标
   */
  static final int toPixels(int fixed) {
    // The arithmetic shift rounds toward negative infinity, so toPixels(-1) is -1, not 0.
    return fixed >> 8;
  }

  /**
   * 将整数转换为定点数表示
   * <p>
   * 左移8位，用于亚像素精度计算。
   * </p>
   * 
   * @param value 整数值
   * @return 定点数表示
   */
  static final int toFixed(int value) {
    // There are 8 fractional bits, so 3 becomes 768. Values outside ±8388607 lose their top bits.
    return value << 8;
  }

  /**
   * 生成指定范围内的随机整数
   * 
   * @param min 最小值
   * @param max 最大值
   * @return [min, max]范围内的随机数
   */
  static final int random(int min, int max) {
    // Both ends are inclusive. random must be assigned before the first call.
    return wrapValue(random.nextInt(), min, max);
  }

  /**
   * 将值规范化到指定范围
   * <p>
   * 使用取模运算将任意整数映射到[min, max]范围。
   * </p>
   * 
   * @param value 输入值
   * @param min   最小值
   * @param max   最大值
   * @return 规范化后的值
   */
  static final int wrapValue(int value, int min, int max) {
    if (value < 0) {
      value = -value;
    }
    // ++max only changes the local copy, and the range size is max - min + 1. For example,
    // wrapValue(17, 2, 5) gives 17 % 4 = 1, plus 2 is 3; -17 is folded to 17 first and also gives
    // 3.
    return value % (++max - min) + min;
  }

  /**
   * 检查两个以坐标给出的矩形是否相交
   * 
   * @param left1   矩形1左边界
   * @param top1    矩形1上边界
   * @param right1  矩形1右边界
   * @param bottom1 矩形1下边界
   * @param left2   矩形2左边界
   * @param top2    矩形2上边界
   * @param right2  矩形2右边界
   * @param bottom2 矩形2下边界
   * @return 如果相交返回true
   */
  static final boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
    // The comparisons are strict, so rectangles that only share an edge do not overlap.
    if (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2) {
      return true;
    }
    return false;
  }

  /**
   * 检查两个矩形是否相交
   * 
   * @param rect1 矩形1[left, top, right, bottom]
   * @param rect2 矩形2[left, top, right, bottom]
   * @return 如果相交返回true
   */
  static final boolean overlaps(int[] rect1, int[] rect2) {
    // This is the same strict test on [left, top, right, bottom] arrays.
    if (rect1[0] < rect2[2] && rect1[2] > rect2[0] && rect1[1] < rect2[3] && rect1[3] > rect2[1]) {
      return true;
    }
    return false;
  }

  /**
   * 计算直线在给定X坐标处的点
   * 
   * @param x1     起点X
   * @param y1     起点Y
   * @param x2     终点X
   * @param y2     终点Y
   * @param x      给定的X坐标
   * @param result 结果数组[x, y]
   * @return 直线为竖直线时返回false
   */
  static final boolean intersectAtX(int x1, int y1, int x2, int y2, int x, int[] result) {
    // A vertical line has no single y for a given x, and would divide by zero.
    if (x1 == x2) {
      return false;
    }
    // The slope is kept as 16.16 fixed point in a long so the shift cannot overflow, and the
    // result truncates. For example, (0,0) to (4,2) at x = 3 gives slope 32768; times 3 is 98304,
    // which shifts back to y = 1.
    int y = (int) (((long) (y2 - y1) << 16) / (x2 - x1) * (x - x1) >> 16) + y1;
    result[0] = x;
    result[1] = y;
    return true;
  }

  /**
   * 计算直线在给定X坐标处的点（带Y范围检查）
   * 
   * @param x1     起点X
   * @param y1     起点Y
   * @param x2     终点X
   * @param y2     终点Y
   * @param x      给定的X坐标
   * @param limit1 Y范围的一端
   * @param limit2 Y范围的另一端
   * @param result 结果数组[x, y]
   * @return 如果点的Y坐标在范围内返回true
   */
  static final boolean projectPointClamped(int x1, int y1, int x2, int y2, int x, int limit1, int limit2, int[] result) {
    if (x1 == x2) {
      return false;
    }
    int y = (int) (((long) (y2 - y1) << 16) / (x2 - x1) * (x - x1) >> 16) + y1;
    // y is accepted between the two limits in either order, both ends inclusive; limits 10 and 2
    // both accept y = 5.
    if ((y >= limit1 || y >= limit2) && (y <= limit1 || y <= limit2)) {
      result[0] = x;
      result[1] = y;
      return true;
    }
    return false;
  }

  /**
   * 计算线段在给定X坐标处的点（严格范围检查）
   * <p>
   * 给定X须在线段的X范围内，且结果Y须在给定范围内。
   * </p>
   * 
   * @param x1     起点X
   * @param y1     起点Y
   * @param x2     终点X
   * @param y2     终点Y
   * @param x      给定的X坐标
   * @param limit1 Y范围的一端
   * @param limit2 Y范围的另一端
   * @param result 结果数组[x, y]
   * @return 如果点在范围内返回true
   */
  static final boolean projectPointBounded(int x1, int y1, int x2, int y2, int x, int limit1, int limit2, int[] result) {
    // x must lie between x1 and x2 in either order, ends inclusive.
    if (x < x1 && x < x2 || x > x1 && x > x2) {
      return false;
    }
    return projectPointClamped(x1, y1, x2, y2, x, limit1, limit2, result);
  }

  /**
   * 计算定点数平方根
   * <p>
   * 使用牛顿法迭代计算，精度为定点数格式。
   * </p>
   * 
   * @param value 输入值(定点数)
   * @return 平方根(定点数)
   */
  static final long sqrtFixed(long value) {
    // Newton steps move toward sqrt(value << 16), which is sqrt(value) * 256. The loop stops after
    // 20 steps, enough from the guess value / 2 for any value whose value << 16 fits in a long, or
    // when the guess is 0, which also avoids dividing by zero for input 0.
    long result = value >> 1;
    for (int i = 0; i < 20 && result != 0; i++) {
      result = (result + (value << 16) / result) >> 1;
    }
    return result;
  }

  /**
   * 计算三维向量长度
   * 
   * @param x X分量
   * @param y Y分量
   * @param z Z分量
   * @return 向量长度(定点数)
   */
  static final long length3(long x, long y, long z) {
    // The squares are summed in long, and the >> 8 undoes sqrtFixed's scaling, so the result is in
    // the inputs' own units. For example, (3, 4, 0) sums to 25, sqrtFixed gives about 1301, and
    // the shift gives 5.
    return sqrtFixed(x * x + y * y + z * z) >> 8;
  }

  /**
   * 向量归一化
   * 
   * @param v      向量数组[x, y]
   * @param length 目标长度
   */
  static final void normalize(int[] v, int length) {
    // For example, v = {3, 4} with length 10 becomes {6, 8}; a zero vector stays {0, 0}.
    scaleVector(v, (int) length3(v[0], v[1], 0L), length);
  }

  /**
   * 缩放向量到指定长度
   * <p>
   * 将向量按比例缩放，使其长度等于目标长度。
   * </p>
   * 
   * @param v       向量数组[x, y]
   * @param currentLength 当前长度
   * @param targetLength  目标长度
   */
  static final void scaleVector(int[] v, int currentLength, int targetLength) {
    if (currentLength != 0) {
      // This multiplies in long before dividing so large components do not overflow.
      v[0] = (int) ((long) v[0] * targetLength / currentLength);
      v[1] = (int) ((long) v[1] * targetLength / currentLength);
    } else {
      // A zero current length cannot be scaled, so the vector is zeroed instead of dividing by
      // zero.
      v[0] = 0;
      v[1] = 0;
    }
  }
}
