/*
 * Wraps a TextLabel as a button whose name, text and command all start as the same string, and
 * sends that command to a GameScreen listener when it is selected or attached.
 */
import javax.microedition.lcdui.Graphics;

public final class TextButton extends Widget
{
	private TextLabel label;
	private GameScreen listener;

	public TextButton(String itemName,int x,int y,int width,int height){
		this.name=itemName;
		this.text=itemName;
		this.command=itemName;
		// The label keeps the position given here; setText, setStyle and paint push text, style
		// and colour to it so it matches the button.
		label=new TextLabel(text,x,y,width,height);
		label.setVisible(true);
		label.setText(text);
		this.x=x;this.y=y;this.width=width;this.height=height;
		setEnabled(true);
	}

	public final void setText(String nl){
		this.text=nl;
		super.setText(text);
		label.setText(text);
	}
	public final void setStyle(int newStyle){
		this.style=(byte)newStyle;
		label.setStyle(newStyle);
	}

	public final void setListener(GameScreen action){
		this.listener=action;
	}

	protected final void attach(ItemContainer nav){
		this.container=nav;
		setState(2);
		// Attaching to a container fires the button immediately, so a listener must already be set.
		onSelect();
	}

	protected final void onSelect(){
		listener.handleCommand(command);
		container.onStateChanged(2);
		returnToParent();
	}

	public final void paint(Graphics g,int dx,int dy){
		super.paintBackground(g,dx,dy);
		label.setTextColor(textColor);
		label.paint(g,dx,dy);
		super.paintOverlay(g,dx,dy);
	}
	}
