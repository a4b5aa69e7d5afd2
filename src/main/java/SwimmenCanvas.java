/*
 * Runs a four-seat card game played to 31 points on a MIDP GameCanvas, with the human at seat 0
 * and computer seats 1 to 3. keyPressed moves pointers and, on FIRE, applies the human's move.
 * paint both advances a timed phase state machine (computer turns, pauses, round end, next deal)
 * and draws the frame, so game logic only moves forward when the canvas repaints. Cards are ints
 * 0..31 split by suit() and rank(), and deck, hand and table are shared by the dealer, the swap
 * helpers and the computer player. Win counts and options persist in a record store through a
 * two-bytes-per-value encoding.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class SwimmenCanvas extends GameCanvas {
	
	public Display display;
	/**
	 * Set only by the "Ende" menu entry; keyPressed checks it after handling the key and hands
	 * exit to owner.
	 */
	public volatile boolean exitRequested=false;
	public Schwimmen owner;
	public BitmapFont small;
	// graphics
	public Image cardImg,cardBackImg,bkgImg,titleImg,selectImg,select2Img,siegerImg;
	public Image daumenDown[],topCards,bottomCards,scoreImg,menuImg,knockImg[],schiebenImg[],swimImg[],matchImg,img_alle;
	/**
	 * reset clamps width and height to at most 240x320, and all layout below is computed from
	 * these clamped values, not the real screen size.
	 */
	public int width,height,bkgOffset,cardWidth,cardHeight;
	/**
	 * Makes the first paint re-read the canvas size, clear the screen and start the one-second
	 * title timer.
	 */
	public boolean needInit=true;
	
	// scores
	public RecordStore scores;
	/**
	 * Ten bytes: four two-byte win counters followed by a two-byte options word, written by
	 * saveScores and read by loadScores.
	 */
	public byte[] scoreRecord;
	
	// data arrays
	public int hand[][], table[],deckPtr, deck[];
	
	// player actions
	public int playerAction[];
	/**
	 * Counts of the human's finishing places: index place-1, incremented once per finished game in
	 * paint.
	 */
	public int wins[];
	
	// math tools
	public BoundedRandom r;
	
	
	// game control
	public int phase=0, menuPointer=0,cardSelect=0, lostLife[],lifes[], optionPointer=0, buttonWidth;
	/**
	 * folded marks seats that are out of the game (nextTurn sets it when lifes is below 0).
	 * cardSwapped hides table slots a computer just took, until the next pause phase clears it.
	 */
	public boolean folded[],roundOver=false, cardSwapped[];
	/**
	 * endDelay holds the phase machine in paint until that time, and FIRE while it is pending only
	 * cuts it short. timeDelay is the end of the title screen.
	 */
	public long endDelay=0, timeDelay=0;
	/**
	 * lifes counts down per seat: 0 still plays but shows the swim icon, and -1 means out.
	 * curPlayer is the dealer seat, which nextTurn rotates.
	 */
	public int startLifes=3,curPlayer=0;
	public int animCount = 0, frameCount=0;
	/**
	 * infoPage 0 is off, 1 the rules text, 2 the second text page. scrollDelay is a pixel offset
	 * that is 0 or negative.
	 */
	public int infoPage = 0,scrollDelay=0;
	/**
	 * Status line text: set by drawHand, checkRoundEnd and nextTurn, and drawn by drawStatus.
	 */
	public String info=null;
	/**
	 * The initial option values are overwritten by loadScores in the constructor.
	 */
	public boolean menuOpen=false,optionsOpen=false,imagesLoaded=false,knockOn1stRound=true,knockIsPush=false;
	/**
	 * True from each deal until all four seats count as done; while true, knocking is gated by
	 * knockOn1stRound.
	 */
	public boolean firstRound=true;
	public boolean turnDone[]; // is player done with this turn?
	/**
	 * Set by drawInfo when the last text line is on screen; it stops DOWN from scrolling further.
	 */
	public boolean canScroll=false;
	
	public final void showDisplay() {
		display.setCurrent(this);
	}
	
	/**
	 * Translates a key into menu navigation or a game move, then repaints. Soft keys are handled
	 * after the switch, and the switch is skipped for them.
	 */
	public final void keyPressed(int keyCode) {
		// key handling
		String kname="";
		try {
			// getKeyName can throw for codes the device does not know; the fallback name simply
			// never counts as a soft key.
			kname=getKeyName(keyCode);
		} catch (Exception ex) {
			kname="Crash";
		}
		
		boolean keyMenu=false;
		// A key counts as the menu key only if its name starts with "Soft" and its code is -4, -6
		// or -7.
		if(kname.startsWith("Soft") || kname.startsWith("SOFT")) {
			if(keyCode == -4 || keyCode == -6 || keyCode == -7) {
				keyMenu=true;
			}
		}
		int action;
		try {
			// -999 matches no game action, so a failing lookup lands in the default branch.
			action=getGameAction(keyCode);
		} catch (Exception ex) {
			action=-999;
		}
		
		if(!keyMenu)
			switch(action) {
			case UP:
				// The main menu has entries 0..5 and the options list 0..3; UP and DOWN wrap
				// within those ranges.
				if(menuOpen) {
					optionPointer--;
					if(optionPointer<0) optionPointer=5;
				} else if(optionsOpen) {
					optionPointer--;
					if(optionPointer<0) optionPointer=3;
				} else if(infoPage!=0) {
					// Scrolls back four lines, clamped at 0 so the text never moves below its top
					// position.
					scrollDelay+=BitmapFont.getLineHeight()*4;
					if( scrollDelay>0 )scrollDelay=0;
				} else {
					// In phase 1, menuPointer 0..2 selects a hand card and 3..5 a button; UP jumps
					// from the card row to the first button.
					if(phase==1) {
						if(menuPointer<3) menuPointer=3;
					}
				}
				break;
			case DOWN:
				if(menuOpen) {
					optionPointer++;
					if(optionPointer>5) optionPointer=0;
				} else if(optionsOpen) {
					optionPointer++;
					if(optionPointer>3) optionPointer=0;
				} else if(infoPage!=0) {
					// Stops scrolling once canScroll reports the last line is visible.
					if(!canScroll) scrollDelay-=BitmapFont.getLineHeight()*4;
				} else {
					if(phase==1) {
						if(menuPointer>2) menuPointer=0;
					}
					// DOWN in phase 2 cancels the table-card choice and returns to phase 1.
					if(phase==2) phase=1;
				}
				break;
			case RIGHT:
				if(menuOpen || optionsOpen) break;
				// Each row wraps within itself. For example, in phase 1 with menuPointer 5, RIGHT
				// gives 6, which wraps to 3. With menuPointer 2 it gives 3, which wraps to 0
				// before the button-row check runs.
				if(phase==0) {
					menuPointer++;
					if(menuPointer>1) menuPointer=0;
				}
				if(phase==1 && menuPointer<3) {
					menuPointer++;
					if(menuPointer>2) menuPointer=0;
				}
				if(phase==1 && menuPointer>2) {
					menuPointer++;
					if(menuPointer>5) menuPointer=3;
				}
				if(phase==2) {
					cardSelect++;
					if(cardSelect>2) cardSelect=0;
				}
				break;
			case LEFT:
				if(menuOpen || optionsOpen) break;
				if(phase==0) {
					menuPointer--;
					if(menuPointer<0) menuPointer=1;
				}
				if(phase==1 && menuPointer<3) {
					menuPointer--;
					if(menuPointer<0) menuPointer=2;
				}
				if(phase==1 && menuPointer>2) {
					menuPointer--;
					if(menuPointer<3) menuPointer=5;
				}
				if(phase==2) {
					cardSelect--;
					if(cardSelect<0) cardSelect=2;
				}
				break;
			case FIRE:
				if(menuOpen) {
					switch(optionPointer) {
					case 0:
						menuOpen=false;
						break;
					case 1:
						infoPage=1;scrollDelay=0;
						menuOpen=false;
						break;
					case 2:
						infoPage=2;scrollDelay=0;
						menuOpen=false;
						break;
					case 3:
						optionsOpen=true;
						menuOpen=false;
						break;
					case 4:
						// New game: every seat is refilled to startLifes, then nextTurn rotates
						// the dealer and deals.
						for(int i = 0;i<4;i++) {
							lifes[i]=startLifes;
						}
						nextTurn();
						menuOpen=false;
						break;
					case 5:
						exitRequested=true;
						break;
					}
					
					break;
				} else
					if(optionsOpen) {
						switch(optionPointer) {
						case 0:
							// Each option change is stored at once, because options share the
							// record with the win counters.
							knockIsPush=!knockIsPush;
							saveScores();
							break;
						case 1:
							knockOn1stRound=!knockOn1stRound;
							saveScores();
							break;
						case 2:
							startLifes++;
							// Cycles 1..5; the new value only applies when lives are next
							// refilled.
							if(startLifes>5) startLifes=1;
							saveScores();
							break;
						case 3:
							optionsOpen=false;
							menuOpen=true;
							break;
						}
						
						break;
					} else if(infoPage!=0) {
						infoPage=0;
						break;
					}
				// On the results screen, FIRE starts a new game with full lives.
				if(roundOver) {
					for(int i = 0;i<4;i++) {
						lifes[i]=startLifes;
					}
					nextTurn();
					roundOver = false;
					break;
				} else if(endDelay>now()) {
					endDelay=now();
					break;
				}
				// Phase 0 is the dealer's keep-or-exchange choice. Choice 1 lays the hand on the
				// table and takes the table cards. turnDone[0] is not set here, so this choice
				// does not count toward firstRound.
				if(phase==0) {
					if(menuPointer==0) {
						cardSelect=0;
						menuPointer=0;phase=3;
						endDelay=now()+500;
					} else if(menuPointer==1) {
						swapAllCards();
						cardSelect=0;
						menuPointer=0;phase=3;
						endDelay=now()+500;
					}
				} else
					if(phase==1) {
						// Buttons 3..5 are exchange all, push (action 2) and knock (action 1).
						// Each ends the human turn by moving to phase 3 after 500 ms. A hand card
						// (0..2) moves to phase 2 to pick a table card.
						if(menuPointer==3) {
							swapAllCards();
							cardSelect=0;
							menuPointer=0;phase=3;
							endDelay=now()+500;
							turnDone[0]=true;
						} else
							if(menuPointer==4) {
								playerAction[0]=2;
								cardSelect=0;
								menuPointer=0;phase=3;
								endDelay=now()+500;
								turnDone[0]=true;
							} else if(menuPointer==5) {
								// When knocking is not allowed, FIRE leaves the state unchanged.
								if((knockOn1stRound) || !firstRound) {
									playerAction[0]=1;
									cardSelect=0;
									menuPointer=0;phase=3;
									endDelay=now()+500;
									turnDone[0]=true;
								}
							} else phase=2;
					} else
						if(phase==2) {
							// Exchanges hand card menuPointer with table card cardSelect, both
							// kept in 0..2 by the key handling.
							swapWithTable(menuPointer,cardSelect);
							cardSelect=0;
							menuPointer=0;phase=3;
							endDelay=now()+500;
							turnDone[0]=true;
						}
				break;
			default:
				// Keys without a game action also open the menu when their code is -7 or -22.
				if(keyCode==-7) keyMenu=true;
				if(keyCode==-22) keyMenu=true;
				break;
			}
		
		// The menu key closes the innermost open layer (info, then options, then menu), or opens
		// the menu at its first entry.
		if(keyMenu) {
			if(infoPage!=0) {
				infoPage=0;
			} else
				if(optionsOpen) {
					optionsOpen=false;
				} else
					if(menuOpen) {
						menuOpen=false;
					} else {
						menuOpen=true;optionPointer=0;
					}
		}
		
		if(exitRequested) {
			owner.exitApp();
		}
		this.repaint();
	}
	
	public final void keyReleased(int key) {
	}
	
	public final void paint(Graphics graphics) {
		// Forces a collection on every frame before drawing.
		Runtime.getRuntime().gc();
		if(needInit) {
			reset();
			graphics.setColor(0);
			graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
			needInit=false;
			timeDelay=now()+1000;
		}
		// An info page replaces the whole frame and stops the game logic while it is shown.
		if(infoPage!=0) {
			graphics.setColor(0x36689A);
			graphics.fillRect(0, 0, width, height);
			drawInfo(infoPage,graphics);
			return;
		}
		
		frameCount++;
		// Animation frames advance once every three paints.
		animCount=frameCount/3;
		
		// Shows the title for at least five paints and until timeDelay. Images load from the
		// fourth paint on, so the title appears first; imagesLoaded makes loading run only once.
		if(frameCount<5 || timeDelay>now()) {
			graphics.drawImage(titleImg, width/2, height-bkgOffset, Graphics.TOP|Graphics.HCENTER);
			if(frameCount>3) loadImages();
		} else {
			
			// check failure
			if(folded[0]) {
				// Place is 5 minus the number of seats out. Example: the human is out with one
				// computer already out, so two are folded and the place is 3.
				int place=0;
				for(int i = 0;i<4;i++)
					if(folded[i]) place++;
				place=5-place;
				// roundOver makes the win counting and saving happen once, even though the results
				// screen is repainted many times.
				if(!roundOver) {
					wins[place-1]++;
					saveScores();
					roundOver=true;
				}
				drawResults(graphics, place);
				
				return;
			} else {
				// All three computer seats out means first place for the human.
				if(folded[1] && folded[2] && folded[3]) {
					if(!roundOver) {
						wins[0]++;
						saveScores();
						roundOver=true;
					}
					
					drawResults(graphics, 1);
					
					return;
				}
			}
			
			// Skips computer seats that are out. The checks are chained, so with seats 1 and 2
			// out, phase 3 becomes 5 and then 7 in the same paint.
			if(phase==3)
				if(lifes[1]<0) phase+=2;
			if(phase==5)
				if(lifes[2]<0) phase+=2;
			if(phase==7)
				if(lifes[3]<0) phase+=2;
			
			// Phases: 0 dealer choice, 1 human move, 2 table-card pick, 3/5/7 computer seats
			// 1/2/3, 4/6/8 pauses, 9 end check before the human, 10 round over.
			if(now()>endDelay) {
				
				if(phase==0) {
					// waiting for user decision
					cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=false;
				} else
					if(phase==1) {
						// waiting for user responding
						cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=false;
					} else
						if(phase==2) {
							cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=false;
						} else
							if(phase==3) {
								// begin player computation
								if(!checkRoundEnd(1)) {
									// checkRoundEnd runs before each seat moves, so a knock ends
									// the round when play returns to the knocker. On an end it has
									// already set phase 10 and the 6 s delay.
									computerTurn(1);
									turnDone[1]=true;
									phase++;
									endDelay=now()+500;
								}
							} else
								if(phase==4) {
									// next player may do his move
									phase++;
									// Pause phases leave the swap markers visible for 500 ms, then
									// clear them before the next seat moves.
									endDelay=now()+500;
									
									cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=false;
									for(int i=0;i<4;i++)changedThisTurn[i]=false;
								} else
									if(phase==5) {
										if(!checkRoundEnd(2)) {
											computerTurn(2);
											turnDone[2]=true;
											phase++;
											endDelay=now()+500;
										}
									} else
										if(phase==6) {
											phase++;
											endDelay=now()+500;
											cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=false;
											for(int i=0;i<4;i++)changedThisTurn[i]=false;
										} else
											if(phase==7) {
												if(!checkRoundEnd(3)) {
													computerTurn(3);
													turnDone[3]=true;
													phase++;
													endDelay=now()+500;
												}
											} else
												if(phase==8) {
													phase++;
													endDelay=now()+500;
													cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=false;
													for(int i=0;i<4;i++)changedThisTurn[i]=false;
												} else
													if(phase==9) {
														if(!checkRoundEnd(0)) {
															// The human's previous knock or push is cleared at
															// the start of their turn.
															playerAction[0]=0;
															phase=1;
														}
													} else
														if(phase==10) {
															// Reached after the 6 s round-end display; nextTurn
															// deals again and picks the next phase.
															nextTurn();
														}
			}
			
			graphics.setColor(0x8080C0);
			// The background is anchored so its top lies 320 px above the bottom edge.
			graphics.drawImage(bkgImg, width/2, height-bkgOffset, Graphics.HCENTER|Graphics.TOP);
			// drawHand must run before drawStatus, because it sets the info text that drawStatus
			// prints.
			drawHand(graphics);
			if(phase!=0) drawTable(graphics);
			drawPlayer(1,graphics);
			drawPlayer(2,graphics);
			drawPlayer(3,graphics);
			drawStatus(graphics);
			if(menuOpen) drawMainMenu(graphics);
			if(optionsOpen) drawOptions(graphics);
			
			if(!menuOpen && ! optionsOpen) graphics.drawImage(menuImg, width, height, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	private static long now() {
		return System.currentTimeMillis();
	}
	
	public final void refresh() {
		this.repaint();
	}
	
	/**
	 * Fixed 67 ms interval, about 15 ticks per second.
	 */
	public static int getTickInterval() {
		return 67;
	}
	
	private void drawStatus(Graphics graphics) {
		// The status text is centred 116 px above the bottom edge.
		int x=width/2; int y=height-116;
		if(info!=null) {
			small.drawTextCentered(info, graphics, x, y);
		}
	}
	
	/**
	 * Seats 1..3 sit in thirds of the width. With width 240 and cardWidth 32, seat 1's middle card
	 * is at x=22 and seat 2's at x=102, with cards 12 px apart.
	 */
	private void drawPlayer(int p, Graphics graphics) {
		if(folded[p]) return;
		if(phase==10) { // round over: show the cards
			drawCard(hand[p][0]/8,hand[p][0]%8,width/3*(p-1)-12-cardWidth/2+38,2,graphics);
			drawCard(hand[p][1]/8,hand[p][1]%8,width/3*(p-1)-0-cardWidth/2+38,2,graphics);
			drawCard(hand[p][2]/8,hand[p][2]%8,width/3*(p-1)+12-cardWidth/2+38,2,graphics);
		} else {
			// A seat that exchanged this turn shows four backs instead of three, as a visual cue.
			if(changedThisTurn[p]) {
				drawCardBack(width/3*(p-1)-18-cardWidth/2+38,2,graphics);
				drawCardBack(width/3*(p-1)-6-cardWidth/2+38,2,graphics);
				drawCardBack(width/3*(p-1)+6-cardWidth/2+38,2,graphics);
				drawCardBack(width/3*(p-1)+18-cardWidth/2+38,2,graphics);
			} else {
				drawCardBack(width/3*(p-1)-12-cardWidth/2+38,2,graphics);
				drawCardBack(width/3*(p-1)-0-cardWidth/2+38,2,graphics);
				drawCardBack(width/3*(p-1)+12-cardWidth/2+38,2,graphics);
			}
		}
		// At round end, each seat shows its hand score and, if it lost a life, an animated
		// thumbs-down.
		if(phase==10) {
			if(lostLife[p]!=0)
				graphics.drawImage(daumenDown[animCount%2],width/3*(p-1)-12-cardWidth/2+38,62,Graphics.TOP|Graphics.LEFT);
			small.drawText(handScoreText(hand[p]),graphics,width/3*(p-1)-10-cardWidth/2+38+16,62);
		} else {
			// One match per remaining life; at 0 lives the swim animation is drawn instead.
			if(lifes[p]>0)
				for(int i = 0;i<lifes[p];i++)
					graphics.drawImage(matchImg,width/3*(p-1)-10-cardWidth/2+38+i*4,62,Graphics.TOP|Graphics.LEFT);
			else graphics.drawImage(swimImg[animCount%3],width/3*(p-1)-12-cardWidth/2+38,62,Graphics.TOP|Graphics.LEFT);
			if(playerAction[p]==1)
				graphics.drawImage(knockImg[animCount%2],width/3*(p-1)-10-cardWidth/2+38+24,62,Graphics.TOP|Graphics.LEFT);
			if(playerAction[p]==2)
				graphics.drawImage(schiebenImg[animCount%2],width/3*(p-1)-10-cardWidth/2+38+24,62,Graphics.TOP|Graphics.LEFT);
		}
	}
	
	private void drawTable(Graphics graphics) {
		// Extra per-slot x offsets widen the gaps between the three table cards.
		int tab[]={-1,1,3};
		// Centres the table row vertically. Example: height 320 gives y=105.
		int py=90+(height-290)/2;
		for(int i=0;i<3;i++) {
			// Slots just taken by a computer stay blank until the next pause phase.
			if(!cardSwapped[i])
				drawCard(table[i]/8,table[i]%8,width/2-cardWidth*3/2+tab[i]+cardWidth*i,py,graphics);
		}
		if( (cardSelect>=0) && (cardSelect<=2) && (phase==2) )
			graphics.drawImage(selectImg,width/2-cardWidth*3/2+tab[cardSelect]+cardWidth*cardSelect-1,py-1,Graphics.TOP|Graphics.LEFT);
	}
	
	private void drawHand(Graphics graphics) {
		// Centres three cards with 2 px gaps. Example: (240-(32+2)*3)/2 = 69.
		int sx=(width-(cardWidth+2)*3)/2;
		int sy=height-56;
		for(int i=0;i<3;i++) {
			// In phase 2 the hand card being exchanged is shown face down.
			if( (phase==2) && (i==menuPointer) ) {
				drawCardBack(sx+(cardWidth+2)*i,sy,graphics);
			} else {
				drawCard(hand[0][i]/8,hand[0][i]%8,sx+(cardWidth+2)*i,sy,graphics);
			}
		}
		if((menuPointer>=0) && (menuPointer<=2) && (phase==1)) {
			graphics.drawImage(selectImg,sx+(cardWidth+2)*menuPointer-1,sy-1,Graphics.TOP|Graphics.LEFT);
		}
		// The score badge is centred on a point 22 px plus half a text line above the bottom.
		final int py=height-22-BitmapFont.getLineHeight()/2;
		graphics.drawImage(scoreImg, 30, py, Graphics.HCENTER|Graphics.VCENTER);
		small.drawTextCentered(handScoreText(hand[0]), graphics, 30, py);
		
		// Button slots start one button left of centre and are buttonWidth apart; slot n sits at
		// bx+buttonWidth*n.
		int bx=width/2-buttonWidth;
		int by=height-86;
		if(phase==10) {
			// During round end this returns before the life display, and only a lost life is
			// marked.
			if(lostLife[0]==0) return;
			graphics.drawImage(daumenDown[animCount%2],10,by,Graphics.TOP|Graphics.LEFT);
		} else {
			if(phase==0) {
				graphics.drawImage(bottomCards, bx+0, by, Graphics.TOP|Graphics.LEFT);
				graphics.drawImage(topCards, bx+buttonWidth, by, Graphics.TOP|Graphics.LEFT);
			} else
				if(phase==1) {
					graphics.drawImage(img_alle, bx+0, by, Graphics.TOP|Graphics.LEFT);
					graphics.drawImage(schiebenImg[0], bx+buttonWidth, by, Graphics.TOP|Graphics.LEFT);
					if((knockOn1stRound) || !firstRound)
						graphics.drawImage(knockImg[0], bx+buttonWidth*2, by, Graphics.TOP|Graphics.LEFT);
				}
			// Clears the status text in the input phases, so a stale round-end message does not
			// linger.
			if(phase<3) info="";
			if((menuPointer>=0) && (menuPointer<=1) && (phase==0)) {
				graphics.drawImage(select2Img, bx+buttonWidth*menuPointer, by, Graphics.TOP|Graphics.LEFT);
				switch(menuPointer) {
				case 0:
					info="Behalten";
					break;
				case 1:
					info="Neue Karten";
					break;
				}
			}
			if((menuPointer>=3) && (menuPointer<=5) && (phase==1)) {
				// Buttons 3..5 map to slots 0..2.
				graphics.drawImage(select2Img, bx+buttonWidth*(menuPointer-3), by, Graphics.TOP|Graphics.LEFT);
				switch(menuPointer) {
				case 3:
					info="Alle tauschen";
					break;
				case 4:
					info="Schieben";
					break;
				case 5:
					if((knockOn1stRound) || !firstRound) {
						info="Klopfen";
					} else {
						info="nicht erlaubt";
					}
					break;
				}
			}
			by=height-88;
			if(playerAction[0]==1)
				graphics.drawImage(knockImg[animCount%2],30,by,Graphics.TOP|Graphics.LEFT);
			if(playerAction[0]==2)
				graphics.drawImage(schiebenImg[animCount%2],30,by,Graphics.TOP|Graphics.LEFT);
			// Matches per life, or the swim animation once lives reach 0.
			if(lifes[0]>0) {
				for(int i=0;i<lifes[0];i++) 
					graphics.drawImage(matchImg,5+i*4,by,Graphics.TOP|Graphics.LEFT);
				return;
			} else
				graphics.drawImage(swimImg[animCount%3],5,by,Graphics.TOP|Graphics.LEFT);
		}
		
		
	}
	/**
	 * Makes drawPlayer show four backs for a seat that exchanged, until a pause phase or the next
	 * computer turn clears it.
	 */
	public boolean[] changedThisTurn;
	/**
	 * Checked before seat p moves. It applies an all-push table refresh, detects three aces, 31
	 * points or p's own knock, and on an end takes lives and switches to phase 10. It returns
	 * whether the round ended.
	 */
	private boolean checkRoundEnd(int p) {
		// Starts above 330, the highest possible score, so any live hand lowers it.
		int min=340;
		boolean end=false,pushed=false,threeAces=false;
		for(int i = 0;i<4;i++) {
			// Folded seats count as done, so firstRound can end without them.
			if(folded[i]) turnDone[i]=true;
		}
		if(turnDone[0] && turnDone[1] && turnDone[2] && turnDone[3]) firstRound=false;
		int i;
		// i reaches 4 only if every active player pushed, or knocked while a knock counts as a
		// push. pushed additionally requires at least one real push.
		for(i = 0;i<4;i++) {
			// Folded seats with no action are skipped instead of stopping the scan.
			if( (playerAction[i]==1) && knockIsPush) continue;
			if( (playerAction[i]==2) ) pushed=true;
			else if(!folded[i])break;
		}
		// When all have pushed, three fresh table cards come from the deck and the old ones take
		// their slots. After the 15 dealt cards, the 32-card deck has room for five such redraws
		// per deal; then the pushed-away cards from slot 15 on are drawn again.
		if( (i==4) && pushed) {
			// new table cards
			if(deckPtr>29) deckPtr=15;
			// Each old table card is written into the deck slot its replacement came from.
			for(i=0;i<3;i++) {
				int c=deck[deckPtr];
				deck[deckPtr++]=table[i];
				table[i]=c;
			}
			// Push markers are cleared, so the next refresh needs a fresh round of pushes.
			for(i=0;i<4;i++)
				if(playerAction[i]==2) playerAction[i]=0;
			info="Alle schieben";
		}
		// Three aces (330) outranks 31 points: it is checked first and also changes who loses
		// lives below.
		for(i = 0;i<4;i++) {
			if(lifes[i]<0) continue;
			if(handScore(hand[i])==330) {
				end=true;
				threeAces=true;
				info="Ende: Drei Asse!";
				break;
			}
		}
		for(i = 0;i<4;i++) {
			if(lifes[i]<0) continue;
			if(end) break;
			if(handScore(hand[i])==310) {
				end=true;
				info="Ende: 31 Augen";
				break;
			}
		}
		// A knock counts only for the seat about to move, so the others each get one more turn
		// after it.
		if(lifes[p]>=0)
			if(!end)
				if(playerAction[p]==1) {
					end=true;
					info="Ende: Geklopft";
				}
		if(end) {
			phase=10;
			// Results stay on screen for 6 s before paint deals the next round.
			endDelay=now()+6000;
			for(i = 0;i<4;i++) {
				if(lifes[i]<0) continue;
				final int hs = handScore(hand[i]);
				if(hs<min) min=hs;
			}
			for(i = 0;i<4;i++) {
				if(lifes[i]<0) continue;
				int hs=handScore(hand[i]);
				// Every seat tied at the lowest score loses a life. After three aces, every seat
				// below 330 loses one. A life going from 0 to -1 puts the seat out at the next
				// deal.
				if( (threeAces && hs<330) || (hs==min) ) {
					lifes[i]--;
					lostLife[i]=1;
				}
			}
		}
		return end;
	}
	
	/**
	 * Starts the next round: rotates the dealer to the next seat still in, picks that seat's
	 * starting phase, deals, then resets per-seat flags.
	 */
	private void nextTurn() {
		if( (lifes[0]>=0) || (lifes[1]>=0) || (lifes[2]>=0) || (lifes[3]>=0) ) {
			firstRound=true;
			// Ends because the guard above ensures at least one seat has lifes of 0 or more.
			while(true) {
				curPlayer++;
				if(curPlayer>3) curPlayer=0;
				if(lifes[curPlayer]>=0) break;
			}
			// A human dealer starts in the keep-or-exchange phase; a computer dealer starts at its
			// own turn phase.
			if(curPlayer==0) phase=0;
			if(curPlayer==1) phase=3;
			if(curPlayer==2) phase=5;
			if(curPlayer==3) phase=7;
			// give everyone the cards
			dealCards();
		}
		// Runs even when nobody is left, and marks every seat with negative lives as folded.
		for(int i = 0;i<4;i++) {
			playerAction[i]=lostLife[i]=0;turnDone[i]=false;folded[i]=false;
			if(lifes[i]<0) folded[i]=true;
		}
		info="";
	}
	
	public SwimmenCanvas(Display display, Schwimmen owner) {
		// false keeps normal key events flowing to keyPressed.
		super(false);
		setFullScreenMode(true);
		
		this.display=display;
		this.owner=owner;
		
		// Size is read first, since the fonts and layout depend on it; reset also creates a font.
		reset();
		
		small=new BitmapFont(width,height);
		r=new BoundedRandom();
		
		hand=new int[4][3];
		table=new int[3];
		deck=new int[32];
		playerAction=new int[4];
		lostLife=new int[4];
		lifes=new int[4];
		folded=new boolean[4];
		cardSwapped=new boolean[3];
		wins=new int[4];
		turnDone=new boolean[4];
		changedThisTurn=new boolean[4];
		
		// Loads before the lives are set, because startLifes comes from the stored options.
		loadScores();
		lifes[0]=lifes[1]=lifes[2]=lifes[3]=startLifes;
		dealCards();
		try {
			// These sizes must match the cell size of the card sprite sheet that drawCard cuts
			// from.
			cardWidth=32;cardHeight=52;
			buttonWidth=34;
			knockImg=new Image[2];schiebenImg=new Image[2];swimImg=new Image[3];
			// Only the title image loads here; paint shows it while loadImages fetches the rest.
			titleImg=Image.createImage("/title.png");
		} catch (Exception ex){
			System.out.println("Canvas: Ex2: "+ex.toString());
		}
	}
	
	/**
	 * Exceptions are only logged, so an image that fails to load and every image after it stay
	 * unset.
	 */
	private void loadImages() {
		if(imagesLoaded) return;
		imagesLoaded=true;
		try {
			cardImg=Image.createImage("/card.0.png");
			cardBackImg=Image.createImage("/back.0.png");
			selectImg=Image.createImage("/select.png");
			select2Img=Image.createImage("/select2.png");
			knockImg=new Image[2];
			schiebenImg=new Image[2];
			swimImg=new Image[3];
			daumenDown=new Image[2];
			img_alle=Image.createImage("/alle.png");
			topCards=Image.createImage("/oben.png");
			bottomCards=Image.createImage("/unten.png");
			scoreImg=Image.createImage("/score.png");
			menuImg=Image.createImage("/menu.png");
			
			knockImg[0]=Image.createImage("/klopfen1.png");
			knockImg[1]=Image.createImage("/klopfen2.png");
			
			schiebenImg[0]=Image.createImage("/schieben1.png");
			schiebenImg[1]=Image.createImage("/schieben2.png");
			
			swimImg[0]=Image.createImage("/schwimmen1.png");
			swimImg[1]=Image.createImage("/schwimmen2.png");
			swimImg[2]=Image.createImage("/schwimmen3.png");
			matchImg=Image.createImage("/streicholz.png");
			bkgImg=Image.createImage("/bkg.png");
			siegerImg=Image.createImage("/siegerscreen.png");
			daumenDown[0]=Image.createImage("/daumenrunter1.png");
			daumenDown[1]=Image.createImage("/daumenrunter2.png");
		} catch (Exception ex){
			System.out.println("Canvas: Ex2: "+ex.toString());
		}
	}
	
	/**
	 * Hand card i goes to table slot i and back, exchanging all three cards in place.
	 */
	private void swapAllCards() {
		for(int i = 0;i<3;i++) {
			swapWithTable(i,i);
		}
	}
	private void swapWithTable(int handPos,int tablePos) {
		int temp=hand[0][handPos];
		hand[0][handPos]=table[tablePos];
		table[tablePos]=temp;
	}
	/**
	 * Sheet cell (rank, suit) starts at x = rank*cardWidth, y = suit*cardHeight.
	 */
	private void drawCard(int suit,int rank,int px, int py, 
			Graphics graphics) {
		// The sprite sheet has one row per suit and one column per rank.
		graphics.drawRegion( cardImg, rank*cardWidth, suit*cardHeight,
				cardWidth, cardHeight, 0, px, py, Graphics.TOP|Graphics.LEFT );
	}
	private void drawCardBack(int px, int py, Graphics graphics) {
		graphics.drawRegion( cardBackImg, 0, 0, cardWidth, cardHeight,
				0, px, py, Graphics.TOP|Graphics.LEFT );
	}
	/**
	 * One card consists of (range)
	 * suit - rank
	 * <p>
	 * suit = [0-3]
	 * <p>
	 * rank = [0-7] = 7,8,9,10,bube,dame,koenig,ass
	 */
	private int cardScore(int card) {
		// Rank 0..7 maps to 7, 8, 9, 10, 10, 10, 10, 11.
		switch(rank(card)) {
		case 0:
			return 7;
		case 1:
			return 8;
		case 2:
			return 9;
		case 3:
			return 10;
		case 4:
			return 10;
		case 5:
			return 10;
		case 6:
			return 10;
		case 7:
			return 11;
		}
		// Not reached for card values 0..31, since rank() is then 0..7.
		return 0;
	}
	/**
	 * Scores are tenths of points so that 30.5 fits an int: 330 for three aces, 305 for any other
	 * three of a rank, otherwise ten times the best single-suit sum.
	 */
	private int handScore(int hd[]) {
		int score[]=new int[4];
		int max=0;
		if( (rank(hd[0])==rank(hd[1])) && (rank(hd[0])==rank(hd[2])) ) {
			// drei gleiche
			if(rank(hd[0])==7) // 3 asse
				return 33*10;
			return 305;
		}
		// Example: cards 12, 14 and 15 are all suit 1 with ranks 4, 6 and 7, so the suit sum is
		// 10+10+11=31 and the score is 310.
		for(int i = 0;i<3;i++) score[suit(hd[i])]+=cardScore(hd[i]);
		for(int i = 0;i<4;i++) if(score[i]>max) max=score[i];
		return 10*max;
	}
	/**
	 * Formats tenths as points: 310 gives "31" and 305 gives "30,5".
	 */
	private String handScoreText(int hd[]) {
		int hs=handScore(hd);
		String ret=(hs/10)+"";
		if(hs%10==5) ret+=",5";
		return ret;
	}
	/**
	 * Example: card 29 is suit 3, rank 5.
	 */
	private static int suit(int card) {
		return card/8;
	}
	private static int rank(int card) {
		return card%8;
	}
	
	/**
	 * Deals 3 cards to each of the four seats from deck slots 0..11 and 3 table cards from 12..14,
	 * leaving deckPtr at 15.
	 */
	private void dealCards() {
		// set deck
		for(int i = 0;i<32;i++) {
			deck[i]=i;
		}
		// shuffle
		for(int i = 0;i<500;i++) {
			// Shuffles by 500 random transpositions; draws of equal indices are skipped.
			int f1=r.nextBounded(32),f2=r.nextBounded(32);
			if(f1==f2) continue;
			int temp=deck[f1];
			deck[f1]=deck[f2];
			deck[f2]=temp;
		}
		
		// deal out
		deckPtr=0;
		for(int i = 0;i<4;i++) {
			for(int j = 0;j<3;j++) {
				hand[i][j]=deck[deckPtr++];
			}
		}
		for(int i = 0;i<3;i++) {
			table[i]=deck[deckPtr++];
		}
	}
	
	/**
	 * Greedy choice: tries all nine single swaps and then the whole table, keeping only strict
	 * improvements. It prefers a full exchange, then a single one, then knocks above 25 points
	 * when allowed, and otherwise pushes.
	 */
	private void computerTurn(int p) {
		int max=handScore(hand[p]),tx=0,ty=0;
		boolean rep=false;
		int cardData[]=new int[3];
		int hs;
		playerAction[p]=0;
		cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=false;
		changedThisTurn[0]=changedThisTurn[1]=changedThisTurn[2]=changedThisTurn[3]=false;
		// On the dealer's first call, before it has a turn, it returns with no action, so a
		// computer dealer keeps its cards.
		if(turnDone[p]==false)
			if(curPlayer==p)
				return;
		// Keeps the first strictly best swap, so ties never replace an earlier choice or the
		// current hand.
		for(int x=0;x<3;x++)
			for(int y=0;y<3;y++) {
				cardData[0]=hand[p][0];
				cardData[1]=hand[p][1];
				cardData[2]=hand[p][2];
				cardData[x]=table[y];
				hs=handScore(cardData);
				if(hs>max) {
					tx=x;ty=y;
					max=hs;
					rep=true;
				}
			}
		// Compared against the best single swap, so a full exchange happens only if it beats that
		// too.
		if(handScore(table)>max) {
			// swap all cards
			cardData[0]=table[0];
			cardData[1]=table[1];
			cardData[2]=table[2];
			
			table[0]=hand[p][0];
			table[1]=hand[p][1];
			table[2]=hand[p][2];
			
			hand[p][0]=cardData[0];
			hand[p][1]=cardData[1];
			hand[p][2]=cardData[2];
			
			cardSwapped[0]=cardSwapped[1]=cardSwapped[2]=true;
			changedThisTurn[p]=true;
			return;
		}
		
		if(rep) {
			// swap one card
			int tp=hand[p][tx];
			hand[p][tx]=table[ty];
			table[ty]=tp;
			cardSwapped[ty]=true;
			changedThisTurn[p]=true;
			return;
		}
		
		// 250 is 25 points in the tenths scale.
		if(handScore(hand[p])>250)
			if((knockOn1stRound) || !firstRound) {
				// knock
				playerAction[p]=1;
				return;
			}
		// push
		playerAction[p]=2;
		
	}
	
	private void drawOptions(Graphics graphics) {
		int mht=BitmapFont.getLineHeight()+3;
		// Reserves five line heights at the bottom of the screen; row 3 is left empty before the
		// back entry.
		int ypos=height-mht*5;
		
		graphics.setColor(0x335588);
		graphics.fillRect(0,ypos-3,width,height-ypos+2);
		String knockSchiebenStr=(knockIsPush)?"Ja":"Nein";
		String knock1stRound=(knockOn1stRound)?"Ja":"Nein";
		String lives=""+startLifes;
		
		// The selected entry is wrapped in asterisks, and the others are padded with spaces to the
		// same width.
		small.drawText((optionPointer==0)?("*Klopfen als Schieben: "+knockSchiebenStr+"*"):(" Klopfen als Schieben: "+knockSchiebenStr+" "),graphics,2,ypos+mht*0);
		small.drawText((optionPointer==1)?("*In 1. Runde Klopfen: "+knock1stRound+"*"):(" In 1. Runde Klopfen: "+knock1stRound+" "),graphics,2,ypos+mht*1);
		small.drawText((optionPointer==2)?("*Leben: "+lives+"*"):(" Leben: "+lives+" "),graphics,2,ypos+mht*2);
		small.drawText((optionPointer==3)?("*Zur\u00fcck*"):(" Zur\u00fcck "),graphics,2,ypos+mht*4);
	}
	
	private void drawMainMenu(Graphics graphics) {
		// Six entries in a 108 px panel at the right edge.
		int mht=BitmapFont.getLineHeight()+2;
		int ypos=height-mht*6;
		
		graphics.setColor(0x335588);
		graphics.fillRect(width-108,ypos-3,108,height-ypos+2);
		
		small.drawText((optionPointer==0)?"*Zur\u00fcck*":" Zur\u00fcck ",graphics,width-106,ypos+mht*0);
		small.drawText((optionPointer==1)?"*Regeln*":" Regeln ",graphics,width-106,ypos+mht*1);
		small.drawText((optionPointer==2)?"*Info*":" Info ",graphics,width-106,ypos+mht*2);
		small.drawText((optionPointer==3)?"*Optionen*":" Optionen ",graphics,width-106,ypos+mht*3);
		small.drawText((optionPointer==4)?"*Neues Spiel*":" Neues Spiel ",graphics,width-106,ypos+mht*4);
		small.drawText((optionPointer==5)?"*Ende*":" Ende ",graphics,width-106,ypos+mht*5);
	}
	
	/**
	 * Lays text out from y=2 shifted by scrollDelay, drawing only lines whose y lies strictly
	 * between 0 and height minus one line.
	 */
	private void drawInfo(int page, Graphics graphics) {
		int dy=2;int ls=BitmapFont.getLineHeight();
		if(page==1) {
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Regeln:", graphics, 2, dy+scrollDelay);dy+=ls;
			dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Ziel des Spiel ist es, 31", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Punkte zu erhalten.", graphics, 2, dy+scrollDelay);dy+=ls;
			dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Gesammelt wird jeweils die", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("gleiche Farbe. (Beispiel:", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Herz Bube, Herz K\u00f6nig", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Herz Ass) oder das gleiche", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Bild bzw. Zahl (Beispiel:", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Herz 7, Pik 7, Karo 7).", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("3 Karten der gleichen Farbe", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("entsprechen der Punktzahl", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("der Karten.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("3 gleiche Karten z\u00e4hlen 30,5", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Punkte (Beispiel: Herz 7,", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Pik 7, Karo 7).", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("3 Asse z\u00e4hlen 33 Punkte und", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("jeder andere Spieler", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("verliert ein Leben.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Spielverlauf: Jeder Spieler", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("erh\u00e4lt 3 Karten. Der Geber", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("kann entscheiden, ob er", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("seine 3 Karten beh\u00e4lt, oder", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("ob er diese 3 Karten offen", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("in die Mitte legt und 3", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("neue Karten erhalten m\u00f6chte.", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Falls er die Karten beh\u00e4lt", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("werden 3 Karten vom Stapel", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("offen in die Mitte gelegt.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Der Spieler links vom Geber", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("beginnt das Spiel.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Der Spieler kann", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("- alle Karten tauschen", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("- eine Karte tauschen", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("- schieben, er macht nichts", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  der n\u00e4chste Spieler ist", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  an der Reihe", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("- klopfen, alle Spieler", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  alle Spieler d\u00fcrfen noch", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  einmal tauschen und dann", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  ist die Runde beendet.", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  Optional kann erst", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  geklopft werden nachdem", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  jeder Spieler einmal an", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("  der Reihe war.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Hat ein Spieler 31 Punkte", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("oder drei Asse ist die", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Runde sofort beendet.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Alle Spieler haben drei", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Leben, die symbolisch durch", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Streichh\u00f6lzer dargestellt", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("sind. Der oder die Spieler", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("mit der geringsten", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Punktezahl verlieren ein", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Leben. Sind alle Leben", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("verwirkt, schwimmt der", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Spieler und scheidet nach", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("einer weiteren verlorenen", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Runde aus. Hat ein Spieler", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("drei Asse, verlieren alle", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Gegenspieler ein Leben.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Kartenwerte:", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("7 = 7", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("8 = 8", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("9 = 9", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("10 = 10", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Bube = 10", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Dame = 10", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("K\u00f6nig = 10", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Ass = 11", graphics, 2, dy+scrollDelay);dy+=ls;
			// end of the text visible: no further scrolling down
			canScroll=(dy+scrollDelay>0) && (dy+scrollDelay<(height-ls) );
		}
		// The second page uses the same clipping and sets canScroll the same way.
		if(page==2) {
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Copyright (c) 2007 by Example", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Studio Ltd.", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Grafik: Alex Beispiel", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Copyright (c) der", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Kartenbilder ASS Altenburger", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Spielkarten Spielkartenfabrik", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Altenburg GmbH A Carta Mundi", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Company", graphics, 2, dy+scrollDelay);dy+=ls*2;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Verwendung der Kartenbilder", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("mit freundlicher Genehmigung", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("der Spielkartenfabrik", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Altenburg GmbH, (c) ASS", graphics, 2, dy+scrollDelay);dy+=ls;
			if( (dy+scrollDelay>0) && (dy+scrollDelay<(height-ls)) )small.drawText("Altenburger", graphics, 2, dy+scrollDelay);dy+=ls;
			canScroll=(dy+scrollDelay>0) && (dy+scrollDelay<(height-ls) );
		}
	}
	
	/**
	 * Clamps to at most 240x320 and rebuilds the font for the clamped size.
	 */
	private void reset() {
		width=getWidth();height=getHeight();
		bkgOffset=320;
		if(width>240) width=240;
		if(height>320) height=320;
		small=new BitmapFont(width,height);
	}
	
	private void saveScores() {
		// Without a record store, nothing is saved.
		if(scores==null) return;
		scoreRecord=new byte[2*4+2];
		// startLifes uses the low five bits, 32 marks knockOn1stRound and 64 marks knockIsPush.
		// Example: 3 lives with both flags set gives 99.
		int options=startLifes;
		if(knockOn1stRound) options|=32;
		if(knockIsPush) options|=64;
		writeShort(scoreRecord,0,wins[0]);
		writeShort(scoreRecord,2,wins[1]);
		writeShort(scoreRecord,4,wins[2]);
		writeShort(scoreRecord,6,wins[3]);
		writeShort(scoreRecord,8,options);
		try {
			// Record 1 is overwritten; if that fails, for example when it does not exist yet, the
			// data is added. On an empty store the first added record gets ID 1.
			scores.setRecord(1, scoreRecord, 0, 10);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Canvas: Ex3: "+ex.toString());
			try {
				scores.addRecord(scoreRecord, 0, 10);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				System.out.println("Canvas: Ex4: "+ex2.toString());
			}
		}
	}
	
	/**
	 * Little-endian: low byte first. Example: bytes 44 and 1 give 44+256=300.
	 */
	private int readShort(byte[] ar, int ofs) {
		int r1=readByte(ar[ofs]);
		int r2=readByte(ar[ofs+1]);
		return r1+r2*256;
	}
	
	/**
	 * Reverses writeByte. Example: stored -73 reads as 127+73=200.
	 */
	private static int readByte(byte value) {
		// values above 127 are stored as 127-value
		if( value<0 ) return 127-value;
		return value;
	}
	
	/**
	 * Maps 128..255 to -1..-128. Example: 200 becomes -73.
	 */
	private static void writeByte(byte[] dest, int ofs, int data) {
		if(data>127) data=127-data;
		dest[ofs]=(byte)data;
	}
	/**
	 * Example: 300 is written as low byte 44 and high byte 1.
	 */
	private void writeShort(byte[] dest, int ofs, int data) {
		writeByte(dest,ofs,data&0xff);
		writeByte(dest,ofs+1,data/256);
	}
	
	private void loadScores() {
		try {
			// Creates the store on first run; on failure scores stays null and saving is skipped.
			scores=RecordStore.openRecordStore("Score",true);
		} catch (Exception ex) {
			scores=null;
			ex.printStackTrace();
			System.out.println("Canvas: Ex1: "+ex.toString());
		}
		wins[0]=wins[1]=wins[2]=wins[3]=0;
		// With no readable record, opts stays 3: 3 lives and both knock options off.
		int opts=3;
		if(scores!=null)
			try {
				scoreRecord=scores.getRecord(1);
				wins[0]=readShort(scoreRecord,0);
				wins[1]=readShort(scoreRecord,2);
				wins[2]=readShort(scoreRecord,4);
				wins[3]=readShort(scoreRecord,6);
				opts=readShort(scoreRecord,8);
			} catch (Exception ex) {
				System.out.println("Canvas: Ex1: "+ex.toString());
			}
		startLifes=opts&31;
		// Clamps lives to 1..5, so a zero low field still gives 1.
		if(startLifes<1) startLifes=1;
		if(startLifes>5) startLifes=5;
		knockOn1stRound=(opts&32)>0;
		knockIsPush=(opts&64)>0;
	}
	
	private void drawResults(Graphics graphics, int place) {
		// Draws the place banner and the four place counters at fixed offsets over the results
		// image.
		graphics.drawImage(siegerImg, width/2, 0, Graphics.HCENTER|Graphics.TOP);
		// insert score numbers
		small.drawTextCentered(""+place+". Platz", graphics, width/2, 60+70);
		small.drawText("1. "+wins[0]+" mal", graphics, 30, 46+156);
		small.drawText("2. "+wins[1]+" mal", graphics, 30, 46+173);
		small.drawText("3. "+wins[2]+" mal", graphics, 30, 46+190);
		small.drawText("4. "+wins[3]+" mal", graphics, 30, 46+206);
	}
}
