import javax.microedition.lcdui.Image;

// 图像加载接口定义
public interface ImageLoader {

   // 根据路径加载图像资源
   Image loadImage(String path);
}
