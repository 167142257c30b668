package unnamed;

import javax.microedition.lcdui.Graphics;

// SpriteDrawer - 单个精灵的绘制工具（支持 animations/frameSets）
// - 根据全局帧计时选择动画帧并绘制
public final class SpriteDrawer {
    public AnimSet spriteData; // 动画数据容器（包含 animations/frameSets）
    public Grid actionFrames;      // 当前动作帧集合
    public AnimationData frame;// 当前要绘制的动画帧
    public int frameIndex;     // 当前索引
    public int action;         // 当前动作ID

    public final int frameCount() {
        return spriteData.actionCount;
    }

    /** 绘制指定动作在 (x,y) 的当前帧 */
    public final void draw(Graphics g, int actionId, int x, int y) {
        this.action = actionId;
        drawFrame(g, x, y);
    }

    /** 按帧集合选择图片并绘制，含偏移 */
    private void drawFrame(Graphics g, int x, int y) {
        this.actionFrames = this.spriteData.actions[this.action];
        // The frame comes from the global tick count, so every sprite on the same action shows the
        // same frame.
        this.frameIndex = DrawUtil.ticks % this.actionFrames.size; // 简单循环
        this.frame = this.spriteData.frames[this.actionFrames.frameIds[this.frameIndex]];
        // dx and dy hold per-frame x and y offsets added to the draw position.
        this.spriteData.drawAnimation(g, this.frame,
                x + this.actionFrames.dx[this.frameIndex],
                y + this.actionFrames.dy[this.frameIndex]);
    }
}
