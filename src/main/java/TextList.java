/*
 * Shows comma-separated text as a scrolling list of read-only TextLabel rows. wrapItems splits the
 * text at commas, word-wraps each entry by a fixed per-character width and creates one label per
 * resulting line. paint keeps the selected row inside a window of rowsPerPage rows, draws only
 * that window, and can add a scroll bar scaled to the item count.
 */
import javax.microedition.lcdui.Graphics;

public final class TextList extends Widget
{
	private int frameCount=0;
	private byte rowsPerPage=0;
	private int scrollBarWidth=padding;

        private int firstVisible=0;
	private int lastVisible=0;

	public TextList(String itemName,String listItems,
			int xPos,int yPos,
			int nWidth,int nHeight){

		this.name=itemName;
		this.text=listItems;
		this.x=xPos;this.y=yPos;
		this.width=nWidth;this.height=nHeight;
			//calc the # of rows per page
		this.rowsPerPage=(byte)((this.height-2*this.padding)/(this.charWidth+this.padding));
		wrapItems(text.endsWith(",")?text:text+",");
		setEnabled(true);
	}

	public final void setText(String t){
		// wrapItems only emits entries closed by a comma, so without this the last entry would be
		// dropped.
		if(!t.endsWith(",")) t+=",";
		super.setText(t);
		this.text=t;
		this.wrapItems(t);
	}
	public final void setStyle(int nStyle){
		this.style=(byte)nStyle;
			//run through all items and change the style...
		for(int z=0;z<itemCount;z++) items[z].setStyle(style);
	}

	// splits the comma separated entries into lines that fit the width and adds one label per line
	private void wrapItems(String input){
		int viewableWidth=0;
		int itemStart=0;
			//current line of text....
		String tmp="";

		this.items=new Widget[this.maxItems];
		this.itemCount=0;
		this.nextIndex=0;
		for(int i=0;i<input.length();i++){
			if(input.charAt(i)==','){//found next line token...
				String nextLine=input.substring(itemStart,i);
				// Every character counts as charWidth: with width 56 and charWidth 8 the limit is
				// 40, so "abcdefg" breaks after 5 characters into "abcde" and "fg".
				viewableWidth=this.width-1*16;//account for border...
				tmp=nextLine;
				String r[]=new String[128];
				int lines=0;
				while(true){
					int t=0;
					int pos=0;
					int w;
					while(true){
						// w is the cut point, and 0 means the rest fits and becomes the final
						// line. A newline is consumed and ends a line early. If even the first
						// character is too wide, w is also 0, so the whole remainder is kept and
						// the loop still ends.
						if(pos>=tmp.length()){ w=0; break; }
						if(tmp.charAt(pos)=='\n'){ w=pos+1; break; }
						t+=this.charWidth;
						if(t>viewableWidth){ w=pos; break; }
						pos++;
					}
					if(w==0){ r[lines++]=tmp; break; }
					String line;
					if(tmp.charAt(w-1)=='\n') line=tmp.substring(0,w-1);
					else line=tmp.substring(0,w);
					r[lines++]=line;
					tmp=tmp.substring(w,tmp.length());
				}

				String wrapped[]=new String[lines];
				System.arraycopy(r,0,wrapped,0,lines);
				for (int p=0;p<wrapped.length;p++){
					String str=wrapped[p];
					if(this.itemCount>this.maxItems-1) System.out.println("Item index too large.");
					else{
						// Every label starts at the list's y; paint moves each visible row down by
						// its place in the window.
						this.items[this.itemCount]=new TextLabel(str,
							this.x+this.padding/2,
							this.y,
							this.width-this.padding-scrollBarWidth,
							this.charWidth+this.padding);
						this.items[this.itemCount].setSelectable(false);
						this.items[this.itemCount].setVisible(true);
						this.items[this.itemCount].setText(str);
						this.items[this.itemCount].setStyle(this.style);
						this.items[this.itemCount].setAccentColor(accentColor);
						this.items[this.itemCount].setFocusColor(focusColor);
						this.items[this.itemCount].setFillColor(fillColor);
						this.items[this.itemCount].setFont(font);
						this.items[this.itemCount].setTextColor(textColor);
						this.items[this.itemCount].setEnabled(true);
						if(this.items[this.itemCount].isSelectable()) this.items[this.itemCount].index=this.nextIndex++;
						this.itemCount++;
						this.rowCount=(byte)itemCount;
					}
				}
				itemStart=i+1;
			}else continue;
		}
	}

	protected final void reset(){
	}

	protected final void attach(ItemContainer nav){
		this.container=nav;
		setState(2);
	}

	protected final void onSelect(){
		container.onStateChanged(2);
		returnToParent();
	}

	public final void paint(Graphics g,int dx,int dy){
		frameCount++;
        	super.paintBackground(g,dx,dy);

		switch(this.mode){
			// Mode 1 draws a focus border one pixel outside the bounds; mode 2 fills the area only
			// while unlocked.
			case 1: //border
				g.setColor(this.focusColor);
				g.drawRect(this.x+dx-1,this.y+dy-1,this.width+2,this.height+2);
				break;
			case 2: //fill
				if(!locked){
					g.setColor(fillColor);
					g.fillRect(this.x+dx,this.y+dy,this.width,this.height);
				}
                		break;
			default:
				break;
		}

		// update drawn items...
		if(!locked){
			for(int i=0;i<itemCount;i+=1)
				items[i].setVisible(true);
			// if its highlighted, hide it...
			items[selIndex].setVisible(false);
		}

                //onscreen action -- up/down
                if(selIndex>(firstVisible+this.rowsPerPage-1)){ // past end?
                        // Scrolls so the selection becomes the last visible row: with rowsPerPage
                        // 3 and selIndex 4, firstVisible becomes 1+4-3=2 and rows 2 to 4 are
                        // drawn, clipped at itemCount.
                        this.firstVisible=1+selIndex-this.rowsPerPage;
		} else if(selIndex<this.firstVisible)this.firstVisible=selIndex;

                lastVisible=this.firstVisible+this.rowsPerPage;
		if(lastVisible>itemCount) lastVisible=itemCount;
		for(int n=this.firstVisible;n<lastVisible;n++){
			items[n].setFont(font);
			items[n].paint(g,dx,dy+this.padding/2+(n-this.firstVisible)*items[n].height);
		}

		// The thumb is the visible range scaled to height-3: height 43, 8 items, firstVisible 2
		// and lastVisible 5 give offset 2*40/8=10 and length 3*40/8=15. With no items these
		// divisions throw.
		if(scrollable){
			g.setColor(accentColor);
			//border area
			g.drawRect(this.x+dx+this.width-scrollBarWidth-1,this.y+dy,scrollBarWidth+1,this.height);
			//sliding bar position
			g.fillRect(this.x+dx+this.width-scrollBarWidth+1,
				this.y+dy+2+this.firstVisible*(this.height-3)/itemCount,
				scrollBarWidth-2,
				(lastVisible-this.firstVisible)*(this.height-3)/itemCount);
			g.setColor(accentColor);
			g.drawRect(this.x+dx,this.y+dy,this.width,this.height);
		}

	}
}
