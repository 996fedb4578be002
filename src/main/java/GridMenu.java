/*
 * Lays out a fixed grid of unselectable TextButton cells above a TextList footer strip, and
 * forwards a pick to a GameScreen listener. The constructor and setText both call buildCells,
 * which recomputes cell sizes and rebuilds every cell and the footer. paint copies the grid's
 * colours, font and flags onto the cells, then repaints the selected cell in the current mode on
 * top.
 */
import javax.microedition.lcdui.Graphics;

public final class GridMenu extends Widget
{
	private TextList footer;
	private GameScreen listener;
	private int footerHeight;
	private int cellWidth,cellHeight;

	public GridMenu(String name, int x,int y, int width, int height, int x_space, int y_space, int footer){

		this.name=name;
		this.text=new StringBuffer().append(3).append(",").append(3).append(",").append(footer).append(",").toString();
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
		setEnabled(true);
		buildCells(3,3,footer);
	}

	private void buildCells(int rows,int cols,int nFooterHeight){
		this.columnCount=(byte)cols;
		this.rowCount=(byte)rows;
		// Integer division leaves spare pixels unused, so width 100 over 3 columns gives 33-pixel
		// cells. A row or column count of zero makes these divisions throw ArithmeticException.
		this.cellWidth=this.width/this.columnCount;

		this.footerHeight=nFooterHeight;
		this.cellHeight=(this.height-this.footerHeight)/this.rowCount;
		this.items=new Widget[this.maxItems];
		this.itemCount=0;
		this.nextIndex=0;
		// add cells
		for(int i=0;i<rows*cols;i++){
			String txt="item"+i;
			if(this.itemCount>this.maxItems-1) System.out.println("Item index too large.");
			else{
				if(this.itemCount==0) this.items=new Widget[this.itemCount+1];
				else{
					Widget li2[]=new Widget[this.itemCount+1];
					System.arraycopy(this.items,0,li2,0,this.itemCount);
					this.items=new Widget[this.itemCount+1];
					System.arraycopy(li2,0,this.items,0,this.itemCount);
				}
				// Cells fill row by row: with 3 columns and 30-pixel cells, cell 4 sits at column
				// 4%3=1 and row 4/3=1, which is 30 pixels right of and 30 below the grid origin.
				// Clearing a cell's text leaves its command as "item"+index.
				this.items[this.itemCount]=new TextButton(txt,
					this.x+this.cellWidth*((this.itemCount)%this.columnCount),
					this.y+this.cellHeight*(this.itemCount/this.columnCount),
					this.cellWidth,
					this.cellHeight);
				this.items[this.itemCount].setSelectable(false);
				this.items[this.itemCount].setText("");
				this.items[this.itemCount].setVisible(true);
				if(this.items[this.itemCount].isSelectable()) this.items[this.itemCount].index=this.nextIndex++;
				this.itemCount++;
			}
			}
		footer=new TextList("tb",new String("hp:+50,3s,"),this.x,this.y+this.height-this.footerHeight,this.width,this.footerHeight);
		footer.setSelectable(false);
		footer.setTextColor(0xffffff);
		footer.setVisible(true);
	}

	// expects "rows,columns,footerHeight,"
	public final void setText(String cmds){
		int prev=0;
		int field=0;

		for(int n=0;n<cmds.length();n++){
			if(cmds.charAt(n)==','){
				int tmp=n;
				// Only fields closed by a comma are read, and every field after the second
				// overwrites footerHeight: "2,4,20," gives 2 rows, 4 columns and a 20-pixel
				// footer.
				if(field==0)
					this.rowCount=(byte)Integer.parseInt(cmds.substring(prev,tmp));
				else if(field==1)
					this.columnCount=(byte)Integer.parseInt(cmds.substring(prev,tmp));
				else if(field!=0||field!=1){
					this.footerHeight=Integer.parseInt(cmds.substring(prev,tmp));
				}
				prev=tmp+1;
				field++;
			}
			else continue;
		}

		buildCells(this.rowCount,this.columnCount,this.footerHeight);
		}

	protected final void attach(ItemContainer nav){
		this.container=nav;
		setState(2);
	}

	public final void setListener(GameScreen e){
		this.listener=e;
	}

	protected final void onSelect(){
		container.onStateChanged(2);
		// The command is the grid's own command followed by the selected cell's, so grid command
		// "m" with cell 4 selected sends "mitem4". setListener must have been called first.
		listener.handleCommand(new StringBuffer().append(command).append(items[selIndex].command).toString());
		returnToParent();
	}

	public final void paint(Graphics g,int dx,int dy){
		super.paintBackground(g,dx,dy);
		for(int i=0;i<itemCount;i++){
			// Each cell paints before its properties are refreshed below, so changes to the grid's
			// colours or font reach the cells on the next paint.
			items[i].paint(g,dx,dy);
			items[i].setSelectable(scrollable);
			items[i].setVisible(locked);
			items[i].setAccentColor(accentColor);
			items[i].setFocusColor(focusColor);
			items[i].setFillColor(fillColor);
			items[i].setFont(font);
			items[i].setTextColor(textColor);
		}
		footer.setSelectable(scrollable);
		footer.setVisible(locked);
		footer.setAccentColor(accentColor);
		footer.setFocusColor(focusColor);
		footer.setFillColor(fillColor);
		footer.setFont(font);
		footer.setTextColor(textColor);
		items[selIndex].setState(mode);
		items[selIndex].paint(g,dx,dy);
		footer.paint(g,dx,dy);
		super.paintOverlay(g,dx,dy);
	}
	}
