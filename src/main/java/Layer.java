/*
 * Builds and composites a tree of off-screen ARGB pixel buffers that are driven by a byte command
 * stream. parseCommands reads opcodes from a ByteArrayInputStream and uses them to allocate the
 * buffer and draw into it: fills, borders, gradients, tiled or scaled images and wrapped dialog
 * text. The same loop descends into child layers through L_STREE and runs sub-scripts through
 * L_CALL. Each frame, prepare or drawTo blends children into their parent with clipping and fade
 * strengths, tick then settles finished fades and tweens, and paint pushes the buffer to a
 * Graphics through the Nokia DirectGraphics API. The clip fields are shared state: createBuffer
 * resets them, insets and strokes shrink them, and the area and gradient fills clip to them.
 * Gradient colors are kept as 8.8 fixed-point channel triples.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A layer owns one pixel buffer, a position, a clip rectangle and an optional array of child
 * layers addressed by 1-based ids; sub-script bytes come from ResourceTable.subScripts.
 */
public class Layer implements ResourceTable, GameData{

	/**
	 * Make new, hidden layer.
	 */
	public Layer(){
		// A new layer has pixelCount 0 and childCount 0, so the loops in tick, reset, fillAll and
		// prepare do nothing until a buffer or L_HEAD command arrives.
		visible = false;
		buffered = false;
		hasColorKey = false;
		hasLayer = false;
		pixelCount = 0;
		childCount = 0;
		effect = 0;
		tweening = 0;
		alpha = 255;
	}

	/*
	 * Set clipping rectangle.
	 */
	public void setBounds(int x, int y, int width, int height){
		// x and y are added to posX and posY by L_LOAD, L_MOVE and drawTo, while width and height
		// serve as the reference area for alignment and for clamping dialogs.
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/*
	 * Set display mode.
	 */
	public void setMode(int mode){
		// Modes outside 0 to 3 leave the state unchanged. Modes 2 and 3 are transient: after one
		// tick, fade-in settles to effect 1 and visible, and fade-out settles to effect 0 and
		// hidden.
		switch(mode){
			case 0:
				visible = false; // hidden.
				break;
			case 1:
				visible = true; // display.
				effect = 0;
				break;
			case 2: // fade in.
			case 3: // fade out.
				visible = true;
				effect = mode;
				break;
		}
	}

	/**
	 * Parse layer drawing commands.
	 */
	public void parseCommands(ByteArrayInputStream data) {
		int tmp;
		int skipW, skipH, childMode;
		Layer layer;
		boolean stop = false;

		// Only L_VIEW_E and L_TAIL end the loop, and unknown opcodes are passed over without
		// consuming any operand bytes.
		while (!stop) {
			tmp = data.read();
			switch (tmp) {
				case 0x07: // L_MODE

					tmp = data.read();
					setMode(tmp);
					break;

				case 0x09: // L_MODE_M

					tmp = data.read();
					childMode = data.read();
					// getChild returns null for id 0 or any id above childCount, so such ids are
					// skipped here; a valid id creates the child on first use.
					if ((layer = getChild(tmp)) != null)
						layer.setMode(childMode);
					break;

				case 0x10: // L_VIEW_E
					stop = true;
					break;

				case 0x12: // L_HEAD

					// Replaces the children array outright; any children held before are dropped
					// without being reset.
					childCount = data.read();
					children = new Layer[childCount];
					break;

				case 0x13: // L_LOAD

					tmp = data.read();
					skipW = data.read();
					// Operands are width then height. Alignment bits: 0x08 right, 0x01 horizontal
					// centre, otherwise left; 0x20 bottom, 0x02 vertical centre, otherwise top.
					// For example, x 0, width 176, bufferWidth 100, posX 0 and align 0x01 give
					// posX = (176-100)>>1 = 38.
					createBuffer(tmp, skipW);
					if ((align & 0x08) != 0)
						posX = x + posX + width - bufferWidth;
					else if ((align & 0x01) != 0)
						posX = x + posX + ((width - bufferWidth) >> 1);
					else
						posX += x;
					if ((align & 0x20) != 0)
						posY = y + posY + height - bufferHeight;
					else if ((align & 0x02) != 0)
						posY = y + posY + ((height - bufferHeight) >> 1);
					else
						posY += y;
					break;

				case 0x14: // L_STREE

					// The child is bounded by this layer's current clip rectangle and then parses
					// the same stream, consuming bytes up to its own L_TAIL or L_VIEW_E before
					// this loop resumes. The id must be in 1..childCount, because getChild returns
					// null otherwise.
					tmp = data.read();
					(layer = getChild(tmp)).setBounds(clipLeft,
						clipTop, clipRight - clipLeft, clipBottom - clipTop);
					layer.parseCommands(data);
					break;

				case 0x15: // L_TAIL
					stop = true;
					break;

				case 0x16: // L_RESET

					reset(false);
					break;

				case 0x17: // L_CALL

					tmp = data.read();
					try {
						// The sub-script runs on this same layer and shares its clip, colors and
						// position; any exception thrown by the index lookup or the parse is
						// swallowed.
						ByteArrayInputStream source = new ByteArrayInputStream(ResourceTable.subScripts[tmp]);
						parseCommands(source);
						source.close();
					} catch (Exception exception) {}
					break;

				case 0x18: // L_GRAY
					toGrayscale();
					break;

				case 0x1E: // L_CLEAR

					// Fills the whole buffer regardless of the clip rectangle, and keeps the color
					// in fillColor, which drawBracket uses for the bracket interior.
					fillColor = readColor(data);
					fillAll(fillColor);
					break;

				case 0x1F: // L_MOVE

					// Operands are read as unsigned bytes. Bits 0x40 and 0x80 of align make X and
					// Y negative; for example, 250 with 0x40 set becomes -6. The mask that follows
					// strips those sign bits before alignment is tested.
					posX = data.read();
					posY = data.read();
					align = data.read();
					if ((align & 0x40) != 0)
						posX -= 256;
					if ((align & 0x80) != 0)
						posY -= 256;
					align &= 0x3F;
					// Alignment needs bufferWidth and bufferHeight, so offsets are resolved only
					// once a buffer exists.
					if (pixelCount > 0) {
						if ((align & 0x08) != 0)
							posX = x + posX + width - bufferWidth;
						else if ((align & 0x01) != 0)
							posX = x + posX + ((width - bufferWidth) >> 1);
						else
							posX += x;
						if ((align & 0x20) != 0)
							posY = y + posY + height - bufferHeight;
						else if ((align & 0x02) != 0)
							posY = y + posY + ((height - bufferHeight) >> 1);
						else
							posY += y;
					}
					break;

				case 0x20: // L_RESIZE

					// Unlike L_LOAD, x and the current posX are not added here. Only right or
					// centre alignment overwrites the position; otherwise posX and posY are kept
					// unchanged.
					skipW = data.read();
					skipH = data.read();
					createBuffer(skipW, skipH);
					if ((align & 0x08) != 0)
						posX = width - bufferWidth;
					else if ((align & 0x01) != 0)
						posX = (width - bufferWidth) >> 1;
					if ((align & 0x20) != 0)
						posY = height - bufferHeight;
					else if ((align & 0x02) != 0)
						posY = (height - bufferHeight) >> 1;
					break;

				case 0x21: // L_SIZE

					posX = 0;
					posY = 0;
					// 20 is 0x14, which sets none of the alignment bits tested elsewhere (0x01,
					// 0x02, 0x08, 0x20), so the buffer stays at 0,0 relative to the bounds.
					align = 20;
					createBuffer(width, height);
					break;

				case 0x22: // L_MOVETO
				case 0x23: // L_MOVETO_M
				case 0x24: // L_MOVETO_R
				case 0x25: // L_MOVETO_RM

					skipW = data.read();
					skipH = data.read();
					tweening = data.read();
					// Bits 0x40 and 0x80 of the third operand make the X and Y deltas negative.
					// The bits left over are passed to GameContext.interpolate, and if they are
					// zero, updateTween and tick leave the position alone.
					if ((tweening & 0x40) != 0) {
						skipW -= 256;
						tweening &= 0xBF;
					}
					if ((tweening & 0x80) != 0) {
						skipH -= 256;
						tweening &= 0x7F;
					}
					startX = posX;
					startY = posY;
					endX = posX;
					endY = posY;
					// MOVETO goes from the current position to an absolute target, MOVETO_R to a
					// target offset from it, and the _M forms run the other way, from the given or
					// offset point back to the current position. For example, posX 10 with skipW 5
					// under L_MOVETO_R gives startX 10 and endX 15.
					switch (tmp) {
						case 0x22: // L_MOVETO
							endX = skipW;
							endY = skipH;
							break;
						case 0x23: // L_MOVETO_M
							startX = skipW;
							startY = skipH;
							break;
						case 0x24: // L_MOVETO_R
							endX += skipW;
							endY += skipH;
							break;
						case 0x25: // L_MOVETO_RM
							startX += skipW;
							startY += skipH;
							break;
					}
					break;

				case 0x29: // L_STROKE
				case 0x2A: // L_STROKE_C

					skipW = data.read();
					borderColor = readColor(data);
					drawBorder(skipW, borderColor);
					// The border is drawn inside the clip rectangle; the _C form also pulls the
					// clip in by the border width, so later fills stay inside it.
					if (tmp == 0x2A) {
						clipLeft += skipW;
						clipRight -= skipW;
						clipTop += skipW;
						clipBottom -= skipW;
					}
					break;

				case 0x2C: // L_RIM

					tmp = data.read();
					// Draws a frame of the given thickness: a solid top band in the 'from' color,
					// two side strips with a top-to-bottom gradient, and a solid bottom band in
					// the 'to' color. The clip then shrinks by the thickness.
					fillRect(clipLeft, clipTop, clipRight
						- clipLeft, tmp, getColorFrom());
					fillGradientH(clipLeft, clipTop,
						tmp, clipBottom - clipTop);
					fillGradientH(clipRight - tmp, clipTop,
						tmp, clipBottom - clipTop);
					fillRect(clipLeft, clipBottom
						- tmp, clipRight - clipLeft, tmp, getColorTo());
					clipLeft += tmp;
					clipRight -= tmp;
					clipTop += tmp;
					clipBottom -= tmp;
					break;

				case 0x2D: // L_INSET

					tmp = data.read();
					clipLeft += tmp;
					clipRight -= tmp;
					clipTop += tmp;
					clipBottom -= tmp;
					break;

				case 0x2E: // L_FILL

					fillColor = readColor(data);
					fillRect(clipLeft, clipTop, clipRight
						- clipLeft, clipBottom - clipTop, fillColor);
					break;

				case 0x2F: // L_KEY

					// 0xFF00FF has a zero alpha byte, so drawTo's default copy skips these pixels
					// and paint draws them as transparent.
					fillAll(0xFF00FF);
					hasColorKey = true;
					break;

				case 0x30: // L_OFFSET

					tmp = data.read();
					clipLeft += tmp;
					clipRight -= tmp;
					clipTop += tmp;
					clipBottom -= tmp;
					break;

				case 0x32: // L_GRAD_M

					// Stored as 8.8 fixed-point channels; later gradients and solid fills read
					// these values.
					unpackColor(colorFrom, readColor(data));
					break;

				case 0x33: // L_GRAD_C

					unpackColor(colorTo, readColor(data));
					break;

				case 0x34: // L_GRAD_H

					// The rectangle is kept in fields because an L_FADECOLOR effect redraws this
					// same gradient every frame in updateTween.
					rectX = data.read();
					rectY = data.read();
					rectWidth = data.read();
					rectHeight = data.read();
					fillGradientH(rectX, rectY, rectWidth, rectHeight);
					break;

				case 0x35: // L_GRAD_V

					rectX = data.read();
					rectY = data.read();
					rectWidth = data.read();
					rectHeight = data.read();
					fillGradientV(rectX, rectY, rectWidth, rectHeight);
					break;

				case 0x37: // L_SOLID

					rectX = data.read();
					rectY = data.read();
					rectWidth = data.read();
					rectHeight = data.read();
					// Fills with the solid 'from' color, clipped.
					fillArea(rectX, rectY, rectWidth, rectHeight);
					break;

				case 0x3C: // L_DIALOG
				case 0x3D: // L_DIALOG_M
				case 0x3E: // L_CONFIRM_M
				{
					// Operands are the frame sub-script, text id, anchor sprite, alignment flags
					// and maximum width. L_CONFIRM_M adds two operands, bracket flags and bracket
					// position (a percentage), and reserves 12 extra rows for the bracket.
					int blockID = data.read();
					int textID = data.read();
					int spriteID = data.read();
					int dialogAlign = data.read();
					int textWidth = data.read();
					int bracketFlags = 0;
					int extraHeight = 0;
					int bracketPos = 0;
					if (tmp == 0x3E) {
						bracketFlags = data.read();
						bracketPos = data.read();
						extraHeight = 12;
						hasColorKey = true;
					}
					GameContext.clearText();
					String snippet = GameContext.getString(textID);
					if (tmp == 0x3D)
						snippet = replaceMarker(snippet, GameContext.markerText);
					// Wraps the text in font 2 to the width minus the 6-pixel margin, then sizes
					// the buffer to fit. For example, 3 lines of height 12 under L_CONFIRM_M give
					// 3*12+6+12 = 54 rows.
					GameContext.wrapText(snippet, 2, textWidth - 6);
					createBuffer(GameContext.getTextWidth() + 6,
						GameContext.textLines.size() *
							GameContext.fonts[2].getLineHeight() + 6 + extraHeight);
					// Keys the whole buffer, then reserves 12 rows for the bracket: at the bottom
					// when flag 0x20 is set, otherwise at the top.
					if (bracketFlags != 0) {
						fillAll(0xFF00FF);
						if ((bracketFlags & 0x20) != 0)
							clipBottom -= 12;
						else
							clipTop += 12;
					}
					// The dialog is placed against the sprite's rectangle, or against this layer's
					// own bounds when no sprite is found.
					Layer layerObject = ScriptPlayer.getSprite(spriteID);
					int leftPos, topPos, spriteWidth, spriteHeight;
					if (layerObject != null) {
						leftPos = layerObject.posX;
						topPos = layerObject.posY;
						spriteWidth = layerObject.bufferWidth;
						spriteHeight = layerObject.bufferHeight;
					} else {
						leftPos = x;
						topPos = y;
						spriteWidth = width;
						spriteHeight = height;
					}
					// Vertical placement: 0x20 aligns to the sprite's bottom, and together with
					// 0x80 hangs the dialog below it with a 7-pixel overlap. 0x02 centres it. 0x80
					// alone puts it above the sprite with a 7-pixel overlap. The horizontal block
					// that follows does the same with 0x08, 0x01 and 0x40.
					if ((dialogAlign & 0x20) != 0) {
						if ((dialogAlign & 0x80) != 0) {
							posY = topPos + spriteHeight - 7;
							if ((bracketFlags & 0x10) != 0)
								posY -= 12;
						} else
							posY = topPos + spriteHeight - bufferHeight;
					} else if ((dialogAlign & 0x02) != 0)
						posY = topPos + ((spriteHeight - bufferHeight) >> 1);
					else if ((dialogAlign & 0x80) != 0)
						posY = topPos - bufferHeight + 7;
					else
						posY = topPos;
					if ((dialogAlign & 0x08) != 0) {
						if ((dialogAlign & 0x40) != 0)
							posX = leftPos + spriteWidth - 7;
						else
							posX = leftPos + spriteWidth - bufferWidth;
					} else if ((dialogAlign & 0x01) != 0)
						posX = leftPos + ((spriteWidth - bufferWidth) >> 1);
					else if ((dialogAlign & 0x40) != 0)
						posX = leftPos - bufferWidth + 7;
					else
						posX = leftPos;
					// Keeps the dialog inside the right and bottom edges of the bounds and below
					// row 0; the left edge is not clamped.
					if (posX + bufferWidth > x + width)
						posX = x + width - bufferWidth;
					if (posY + bufferHeight > y + height)
						posY = y + height - bufferHeight;
					if (posY < 0)
						posY = 0;
					// The frame sub-script draws into the freshly sized buffer, which has to
					// happen before the bracket and text are drawn over it.
					parseCommands(new ByteArrayInputStream(ResourceTable.subScripts[blockID]));
					if (bracketFlags != 0) {
						// The bracket runs from the reserved clip edge out to the outermost buffer
						// row, bottom or top.
						if ((bracketFlags & 0x20) != 0)
							drawBracket(clipBottom, bufferHeight - 1, bracketPos, bracketFlags);
						else
							drawBracket(clipTop - 1, 0, bracketPos, bracketFlags);
					}
					if (tmp == 0x3E) {
						// Keyed pixels knock out the rounded outer corners, and borderColor pixels
						// redraw the curve just inside them.
						drawCorners(-1, -1, 0xFF00FF);
						drawCorners(0, -1, 0xFF00FF);
						drawCorners(1, -1, 0xFF00FF);
						drawCorners(2, -1, 0xFF00FF);
						drawCorners(-1, 0, 0xFF00FF);
						drawCorners(-1, 1, 0xFF00FF);
						drawCorners(-1, 2, 0xFF00FF);
						drawCorners(0, 0, 0xFF00FF);
						drawCorners(0, 1, borderColor);
						drawCorners(0, 2, borderColor);
						drawCorners(1, 0, borderColor);
						drawCorners(2, 0, borderColor);
					}
					// The text area height is the clip height that remains once frame and bracket
					// have been drawn, and listing always starts from the first wrapped line.
					GameContext.setTextHeight(clipBottom - clipTop);
					firstItem = 0;
					drawItems();
					break;
				}

				case 0x46: // L_IMAGE_W
				case 0x48: // L_IMAGE_T
				case 0x49: // L_IMAGE_WM
				case 0x4A:
				{
					// L_IMAGE_W draws the image once at its own size. L_IMAGE_T tiles it across
					// the buffer width, L_IMAGE_WM down the buffer height, and 0x4A both ways. A
					// buffer of the tile size is created if none exists yet.
					int imageID = data.read();
					int spriteX = data.read();
					int spriteY = data.read();
					if (ScriptPlayer.cachedImages[imageID] == null)
						ScriptPlayer.loadImage(imageID);
					int imgWidth = ScriptPlayer.cachedImages[imageID].getWidth();
					int imgHeight = ScriptPlayer.cachedImages[imageID].getHeight();
					int tileW = imgWidth;
					int tileH = imgHeight;
					if (tmp == 0x48 || tmp == 0x4A)
						tileW = bufferWidth;
					if (tmp == 0x49 || tmp == 0x4A)
						tileH = bufferHeight;
					int[] imagePixels = new int[imgWidth * imgHeight];
					if (pixels == null)
						createBuffer(tileW, tileH);
					// Offsets larger than the buffer are treated as negative wrap-around values;
					// for example, 250 with bufferWidth 100 becomes -6.
					if (spriteX > bufferWidth)
						spriteX -= 256;
					if (spriteY > bufferHeight)
						spriteY -= 256;
					// The image is drawn over opaque magenta and read back as ARGB 8888, so its
					// transparent areas come back as 0xFFFF00FF, and the copy loop skips those
					// pixels.
					Image imgTmp = Image.createImage(imgWidth, imgHeight);
					Graphics g = imgTmp.getGraphics();
					g.setColor(0xFF00FF);
					g.fillRect(0, 0, imgWidth, imgHeight);
					g.drawImage(ScriptPlayer.cachedImages[imageID], 0, 0, Graphics.TOP | Graphics.LEFT);
					DirectUtils.getDirectGraphics(imgTmp.getGraphics()).getPixels
						(imagePixels, 0, imgWidth, 0, 0, imgWidth, imgHeight, 8888);
					// Tile the image across the area, wrapping source coordinates.
					int srcRow = 0;
					// Source coordinates wrap to tile the image. For example, an image 16 rows
					// high tiled over 40 rows reads source rows 0-15, 0-15, then 0-7.
					for (int row = 0; row < tileH; row++, srcRow++) {
						if (srcRow >= imgHeight)
							srcRow -= imgHeight;
						int destY = row + spriteY;
						if (destY < clipTop || destY >= clipBottom)
							continue;
						int srcIndex = srcRow * imgWidth;
						int destIndex = destY * bufferWidth + spriteX;
						int srcCol = 0;
						for (int col = 0; col < tileW; col++, srcCol++) {
							if (srcCol >= imgWidth)
								srcCol -= imgWidth;
							if (col + spriteX < clipLeft ||
								col + spriteX >= clipRight)
								continue;
							int color = imagePixels[srcIndex + srcCol];
							if (color != 0xFFFF00FF)
								pixels[destIndex + col] = color;
						}
					}
					break;
				}

				case 0x47: // L_IMAGE_S
				{
					int imageID = data.read();
					int scale = data.read();
					int spriteX = data.read();
					int spriteY = data.read();
					if (ScriptPlayer.cachedImages[imageID] == null)
						ScriptPlayer.loadImage(imageID);
					int imgWidth = ScriptPlayer.cachedImages[imageID].getWidth();
					int imgHeight = ScriptPlayer.cachedImages[imageID].getHeight();
					// The scale is in fiftieths: 100 doubles the size and 25 halves it. For
					// example, a 32-pixel-wide image at scale 75 draws 48 columns, sampled
					// nearest-neighbour, so column 47 reads source column 47*50/75 = 31.
					int tileW = scale * imgWidth / 50;
					int tileH = scale * imgHeight / 50;
					int[] imagePixels = new int[imgWidth * imgHeight];
					// Only a buffer created here is pre-keyed; an existing buffer keeps its
					// contents under the image.
					if (pixels == null) {
						createBuffer(tileW, tileH);
						fillAll(0xFF00FF);
						hasColorKey = true;
					}
					if (spriteX > bufferWidth)
						spriteX -= 256;
					if (spriteY > bufferHeight)
						spriteY -= 256;
					Image imgTmp = Image.createImage(imgWidth, imgHeight);
					Graphics g = imgTmp.getGraphics();
					g.setColor(0xFF00FF);
					g.fillRect(0, 0, imgWidth, imgHeight);
					g.drawImage(ScriptPlayer.cachedImages[imageID], 0, 0, Graphics.TOP | Graphics.LEFT);
					DirectUtils.getDirectGraphics(imgTmp.getGraphics()).getPixels
						(imagePixels, 0, imgWidth, 0, 0, imgWidth, imgHeight, 8888);
					// Draw the image scaled by scale/50.
					for (int row = 0; row < tileH; ++row) {
						int destY = row + spriteY;
						if (destY < clipTop || destY >= clipBottom)
							continue;
						int srcIndex = (row * 50 / scale) * imgWidth;
						int destIndex = destY * bufferWidth + spriteX;
						for (int col = 0; col < tileW; ++col) {
							if (col + spriteX < clipLeft || col + spriteX >= clipRight)
								continue;
							int color = imagePixels[srcIndex + col * 50 / scale];
							if (color != 0xFFFF00FF)
								pixels[destIndex + col] = color;
						}
					}
					break;
				}

				case 0x4B: // L_LAYER

					tmp = data.read();
					hasLayer = true;
					// The operand's low two bits give the kind, bit 2 suppresses setScrollMode,
					// and the bits above give the per-frame scroll step. For example, 25 gives
					// kind 1, calls setScrollMode, and sets scrollStep to 3.
					kind = tmp & 3;
					scrollStep = tmp >> 3;
					if ((tmp & 4) == 0)
						ScriptPlayer.app.setScrollMode(kind, 64);
					if (kind == 1) {
						// Kind 1 takes the application's 64x64 scroll buffer array as this layer's
						// own pixels, so both refer to the same array; reset later calls
						// releaseScroll for it.
						pixels = ScriptPlayer.app.scrollBuffer;
						bufferWidth = 64;
						bufferHeight = 64;
						pixelCount = bufferWidth * bufferHeight;
						clipLeft = 0;
						clipRight = bufferWidth;
						clipTop = 0;
						clipBottom = bufferHeight;
					}
					break;

				case 0x4C: // L_SCROLL

					tmp = data.read();
					// Effect 6 marks a background that refreshes the scroll each frame; effect 9
					// marks a foreground, which tick turns into effect 10.
					if (tmp == 1) { // SC_BACK
						// layer is background
						effect = 6;
						visible = true;
					} else if (tmp == 2) { // SC_FRONT
						// layer is foreground
						effect = 9;
						visible = true;
					} else {
						// layer does not scroll
						effect = 0;
						visible = false;
					}
					break;

				case 0x50: // L_ALPHA

					// alpha scales the dimmed copy that prepare builds while buffered, where 255
					// means almost unchanged.
					alpha = data.read();
					break;

				case 0x51: // L_FADE

					// updateTween moves alpha from its current value to endAlpha. savedPixels is
					// allocated once; prepare writes the dimmed copy into it, and paint draws that
					// copy instead of the live pixels.
					startAlpha = alpha;
					endAlpha = data.read();
					effect = 4;
					if (savedPixels == null) {
						savedPixels = new int[pixelCount];
						buffered = true;
					}
					break;

				case 0x52: // L_FADECOLOR

					// startX, startY, endX and endY are reused here to hold two gradient color
					// pairs, the current pair and the target pair. updateTween blends between them
					// and redraws the last L_GRAD_H rectangle.
					startX = getColorFrom();
					startY = getColorTo();
					endX = readColor(data);
					endY = readColor(data);
					effect = 5;
					break;

				case 0x53: // L_FADEBG

					// The player's clear color runs from the 'from' color to the 'to' color over
					// the fade.
					startX = getColorFrom();
					endX = getColorTo();
					ScriptPlayer.clearColor = startX;
					effect = 7;
					break;

				case 0x54: // L_LEAVES

					// The operand is consumed but not used.
					tmp = data.read();
					effect = 8;
					visible = true;
					break;

				case 0x59: // L_RESTORE

					// The last dimmed copy becomes the live buffer, so the faded look remains
					// after buffering stops.
					if (savedPixels != null) {
						pixels = savedPixels;
						savedPixels = null;
					}
					buffered = false;
					break;

			}
		}
	}

	/**
	 * Replace first instance of '#', if any, with another string.
	 */
	String replaceMarker(String string, String replaceString) {
		// Replaces only the first '#'. For example, "Hi #!" with "Bob" gives "Hi Bob!".
		int marker = string.indexOf('#');

		if (marker >= 0) {
			String text = string.substring(0, marker) + replaceString;
			if (marker < string.length() - 1) {
				text += string.substring(marker + 1);
			}
			string = text;
		}

		return string;
	}

	/*
	 * Allocate rectangular frame buffer, set clipping rectangle.
	 */
	void createBuffer(int width, int height) {
		// Java zero-fills the new array, so an unfilled buffer has alpha 0 everywhere and drawTo's
		// default copy treats it as transparent.
		bufferWidth = width;
		bufferHeight = height;
		pixelCount = bufferWidth * bufferHeight;
		pixels = new int[pixelCount];
		clipLeft = 0;
		clipRight = bufferWidth;
		clipTop = 0;
		clipBottom = bufferHeight;
	}

	/*
	 * Free frame buffer memory.
	 */
	void reset(boolean recursive) {
		// reset(false), as called by L_RESET, clears only the children and keeps this layer's
		// buffer; each child is reset recursively with everything released. childCount is left
		// unchanged, so getChild recreates children on demand.
		int i;
		for (i = 0; i < childCount; i++) // Recursively destroy children.
			if (children[i] != null) {
				children[i].reset(true);
				children[i] = null;
			}
		if (recursive) { // Reset all members.
			bufferWidth = 0;
			bufferHeight = 0;
			pixelCount = 0;
			if (hasLayer) { // Release moving image buffer.
				ScriptPlayer.app.releaseScroll();
				hasLayer = false;
			}
			pixels = null;
			savedPixels = null;
		}
	}

	/*
	 * Get child layer with specified ID.
	 */
	Layer getChild(int id) {
		// Ids are 1-based and map to slot id-1; an empty slot is filled with a new hidden layer.
		return (id <= 0) ? null :
			(id > childCount) ? null :
				(children[id - 1] == null) ? (children[id - 1] = new Layer()) :
					children[id - 1];
	}

	/*
	 * Read 24-bit color value and set alpha to 255.
	 */
	private int readColor(ByteArrayInputStream in) {
		int i = in.read();
		int j = in.read();
		int k = in.read();
		// Reads R, G and B bytes and forces full alpha; for example, 0x12 0x34 0x56 gives
		// 0xFF123456.
		return 0xFF000000 | (i << 16) | (j << 8) | k;
	}

	/*
	 * Draw border rectangle.
	 */
	private void drawBorder(int size, int color) {
		// draw simple rectangular border

		fillRect(clipLeft, clipTop, clipRight -
			clipLeft, size, color); // top
		// All four strips lie inside the current clip rectangle, so the top and bottom strips
		// overlap the side strips at the corners.
		fillRect(clipLeft, clipBottom - size, clipRight -
			clipLeft, size, color); // bottom
		fillRect(clipLeft, clipTop, size, clipBottom -
			clipTop, color); // left
		fillRect(clipRight - size, clipTop, size, clipBottom
			- clipTop, color); // right
	}

	/*
	 * Fill rectangular region in frame buffer.
	 */
	private void fillRect(int x1, int y1, int width, int height, int color) {
		// No clipping is applied, so callers must keep the rectangle within the buffer.
		int row;
		int col;
		int pixel;

		// fill rectangle
		pixel = y1 * bufferWidth + x1;

		for (row = 0; row < height; row++) {
			int i = pixel;
			for (col = 0; col < width; col++) {
				pixels[i++] = color;
			}
			pixel += bufferWidth;
		}
	}

	/*
	 * Fill clipped rectangle with the solid 'from' color.
	 */
	private void fillArea(int x1, int y1, int width, int height) {
		int row;
		int col;
		int pixel;
		int color;
		int x2;
		int y2;

		x2 = x1 + width;
		y2 = y1 + height;

		color = getColorFrom();

		// Columns are clamped to the clip once, and rows are tested one by one.
		if (x1 < clipLeft) x1 = clipLeft;
		if (x2 > clipRight) x2 = clipRight;

		for (row = y1; row < y2; row++) {

			if (row < clipTop || row >= clipBottom)
				continue;
			pixel = row * bufferWidth + x1;
			for (col = x1; col < x2; col++) {
				pixels[pixel++] = color;
			}
		}
	}

	/*
	 * Fill rectangle with horizontal bands, interpolating color from top to bottom.
	 */
	private void fillGradientH(int x1, int y1, int width, int height) {
		int row;
		int col;
		int pixel;
		int color;
		int x2;
		int y2;

		x2 = x1 + width;
		y2 = y1 + height;

		if (x1 < clipLeft) x1 = clipLeft;
		if (x2 > clipRight) x2 = clipRight;

		// Rows outside the clip still step the gradient, so the colors stay aligned to the full
		// rectangle. For example, red from 0 to 255 over 4 rows steps 65280/5 = 13056, giving rows
		// 0, 51, 102 and 153.
		initGradient(height);

		for (row = y1; row < y2; row++) { // interpolate

			color = getGradientColor();
			if (row >= clipTop && row < clipBottom) {
				pixel = row * bufferWidth + x1;
				for (col = x1; col < x2; col++) {
					pixels[pixel++] = color;
				}
			}
			stepGradient();
		}
	}

	/*
	 * Fill rectangle with vertical bands, interpolating color from left to right.
	 */
	private void fillGradientV(int x1, int y1, int width, int height) {
		int row;
		int col;
		int pixel;
		int color;
		int x2;
		int y2;

		// Works the same way as fillGradientH, but column by column from left to right; only the
		// rows are clamped to the clip in advance.
		initGradient(width);

		x2 = x1 + width;
		y2 = y1 + height;

		if (y1 < clipTop) y1 = clipTop;
		if (y2 > clipBottom) y2 = clipBottom;

		for (col = x1; col < x2; col++) { // interpolate

			color = getGradientColor();
			if (col >= clipLeft && col < clipRight) {
				pixel = y1 * bufferWidth + col;
				for (row = y1; row < y2; row++) {
					pixels[pixel] = color;
					pixel += bufferWidth;
				}
			}
			stepGradient();
		}
	}

	/*
	 * Set the pixel at this offset in all four corners.
	 */
	private void drawCorners(int offsetX, int offsetY, int color) {
		int pixel;

		// Offsets count inward from each corner of the clip rectangle, so -1 reaches one pixel
		// outside it and mirrors to all four corners.
		pixel = (clipTop + offsetY) * bufferWidth;
		pixels[pixel + clipLeft + offsetX] = color; // top-left
		pixels[pixel + clipRight - 1 - offsetX] = color; // top-right
		pixel = (clipBottom - 1 - offsetY) * bufferWidth;
		pixels[pixel + clipLeft + offsetX] = color; // bottom-left
		pixels[pixel + clipRight - 1 - offsetX] = color; // bottom-right
	}

	/*
	 * Draw tapering bracket on border.
	 */
	private void drawBracket(int startY, int endY, int centerX, int align) {
		int length;
		int stepY;
		int leftOffset;
		int rightOffset;
		int vertex;
		int leftAccumulator;
		int rightAccumulator;
		int leftStep;
		int rightStep;
		int leftEdge;
		int rightEdge;
		int row;
		int col;
		int pixel;

		// draw speech bubble bracket on border of dialog

		length = endY - startY;

		// The scan runs downward or upward, depending on which of the two rows is larger.
		if (length < 0) {
			stepY = -1;
			length = -length;
		} else
			stepY = 1;

		// base of bracket, centerX is a percentage of the clip width
		leftOffset = clipLeft + (((clipRight - clipLeft) *
			centerX) / 100) - 4; // left of base
		rightOffset = leftOffset + 8; // right of base

		// position of the bracket tip
		if ((align & 4) != 0)
			vertex = leftOffset - 4; // tip to the left
		else if ((align & 8) != 0)
			vertex = rightOffset + 4; // tip to the right
		else
			vertex = (leftOffset + 4); // tip centered

		// calculate slopes and initial accumulator positions (8.8 fixed point)
		leftAccumulator = (leftOffset << 8) - 128;
		// The edges are tracked in 8.8 fixed point and converge from the 8-pixel base toward the
		// tip. For example, a clip of 0..100 with centerX 50 gives a base of 46..54 and a centred
		// tip at 50; over 12 rows each edge moves 96/256 of a pixel inward per row.
		rightAccumulator = (rightOffset << 8) + 128;
		leftStep = ((vertex << 8) - leftAccumulator) / length;
		rightStep = ((vertex << 8) - rightAccumulator) / length;

		for (row = 0; row <= length; row++) { // draw each scan line

			// Each scan line is filled with fillColor between the edges, then the two edge pixels
			// are drawn in borderColor.
			pixel = (startY + row * stepY) * bufferWidth;
			leftEdge = leftAccumulator >> 8;
			rightEdge = rightAccumulator >> 8;
			for (col = leftEdge + 1; col < rightEdge; col++) // scan
				pixels[pixel + col] = fillColor;
			pixels[pixel + leftEdge] = borderColor; // set left edge
			pixels[pixel + rightEdge] = borderColor; // set right edge
			leftAccumulator += leftStep; // step accumulators
			rightAccumulator += rightStep;
		}
	}

	/*
	 * Draw visible text lines centered in the clipping rectangle.
	 */
	private void drawItems() {
		// Draws up to visibleItems lines starting at firstItem, each centred horizontally with its
		// baseline 10 pixels below its line top.
		int lineY = clipTop + GameContext.textTop;
		int centerX = (clipLeft + clipRight) >> 1;
		if (GameContext.itemCount > 0) {
			GameContext.fonts[2].setPage(2);
			for (int item = firstItem; item < firstItem + GameContext.visibleItems
				&& item < GameContext.itemCount; item++) {
				GameContext.fonts[2].drawStringToPixels(pixels, bufferWidth, bufferHeight,
					(String) GameContext.textLines.elementAt(item), centerX, lineY + 10,
					Graphics.BASELINE | Graphics.HCENTER);
				lineY += GameContext.lineSpacing;
			}
		}
	}

	/*
	 * Fill entire frame buffer.
	 */
	private void fillAll(int color) {
		for (int i = 0; i < pixelCount; ++i) {
			pixels[i] = color;
		}
	}

	/*
	 * Unpack 24-bit color to 3 components (8.8 fixed-point format).
	 */
	private void unpackColor(int channels[], int color) {

		// Each channel is shifted into 8.8 fixed point; for example, red 0xAB becomes 0xAB00.
		channels[0] = (color & 0xFF0000) >> 8;
		channels[1] = (color & 0x00FF00);
		channels[2] = (color & 0x0000FF) << 8;
	}

	/*
	 * Pack 24-bit color from current gradient components.
	 */
	private int getGradientColor() {
		// Reverses unpackColor, dropping the fractional byte and forcing full alpha.
		return 0xFF000000 | ((colorCurrent[0] & 0xFF00) << 8) |
			(colorCurrent[1] & 0xFF00) | (colorCurrent[2] & 0xFF00) >> 8;
	}

	/*
	 * Pack 24-bit color from 'from' color components.
	 */
	private int getColorFrom() {
		return 0xFF000000 | ((colorFrom[0] & 0xFF00) << 8) |
			(colorFrom[1] & 0xFF00) | (colorFrom[2] & 0xFF00) >> 8;
	}

	/*
	 * Pack 24-bit color from 'to' values.
	 */
	private int getColorTo() {
		return 0xFF000000 | ((colorTo[0] & 0xFF00) << 8) |
			(colorTo[1] & 0xFF00) | (colorTo[2] & 0xFF00) >> 8;
	}

	/*
	 * Step interpolated values to next position.
	 */
	private void stepGradient() {
		for (int i = 0; i < 3; i++)
			colorCurrent[i] += colorStep[i]; // interpolate
	}

	/*
	 * Initialize gradient calculation.
	 */
	private void initGradient(int length) {
		for (int i = 0; i < 3; i++) {
			int difference = colorTo[i] - colorFrom[i];
			// Dividing by length+1 means the last row stops one step short of colorTo, and a
			// length of 0 still divides by 1.
			colorStep[i] = difference / (length + 1); // calculate step values
			colorCurrent[i] = colorFrom[i];
		}
	}

	/*
	 * Show tweened position and set interpolated color.
	 */
	void updateTween() {
		int i;

		// ScriptPlayer.fadeAlpha, in the range 0 to 255, serves as progress through the current
		// transition.
		if (tweening != 0) {
			posX = GameContext.interpolate(
				startX, endX, ScriptPlayer.fadeAlpha, 255, tweening);
			posY = GameContext.interpolate(
				startY, endY, ScriptPlayer.fadeAlpha, 255, tweening);
		}
		switch (effect) {
			case 0x04: // L_FADE
				alpha = GameContext.interpolate(
					startAlpha, endAlpha, ScriptPlayer.fadeAlpha, 255, 1);
				break;
			case 0x05: // L_FADECOLOR
			{
				// Both gradient ends are blended between their stored start and target colors, and
				// the stored rectangle is redrawn with the result.
				int[] fromChannels = new int[3];
				int[] toChannels = new int[3];

				unpackColor(fromChannels, startX);
				unpackColor(toChannels, endX);
				for (i = 0; i < 3; ++i)
					colorFrom[i] = fromChannels[i] + ((toChannels[i] - fromChannels[i]) * ScriptPlayer.fadeAlpha / 255);
				unpackColor(fromChannels, startY);
				unpackColor(toChannels, endY);
				for (i = 0; i < 3; ++i)
					colorTo[i] = fromChannels[i] + ((toChannels[i] - fromChannels[i]) * ScriptPlayer.fadeAlpha / 255);
				fillGradientH(rectX, rectY, rectWidth, rectHeight);
				break;
			}

			case 0x06: // SC_BACK
				ScriptPlayer.app.refreshScroll();
				break;
			case 0x07: // L_FADEBG
			{
				int[] fromChannels = new int[3];
				int[] toChannels = new int[3];

				unpackColor(fromChannels, startX);
				unpackColor(toChannels, endX);
				for (i = 0; i < 3; ++i)
					colorFrom[i] = fromChannels[i] + ((toChannels[i] - fromChannels[i]) * ScriptPlayer.fadeAlpha / 255);
				// Only the 'from' channels are blended, and the result is sent to the player as
				// its clear color.
				ScriptPlayer.clearColor = getColorFrom();
				break;
			}
		}
	}

	/*
	 * Do trivial per-frame tweening and fading calculations.
	 */
	void tick() {
		// Runs after a frame's transition has been drawn: each transient effect collapses to its
		// steady state and each tween snaps to its end point. Children are settled first.
		int i;

		// Update children.
		for (i = 0; i < childCount; ++i) {
			if (children[i] != null) {
				children[i].tick();
			}
		}

		// Update tween finish.
		if (effect == 0x02) { // L_FADE_IN
			effect = 1;
			visible = true;
		} else if (effect == 0x03) { // L_FADE_OUT
			effect = 0;
			visible = false;
		} else if (effect == 0x04) { // L_FADE
			effect = 1;
			alpha = endAlpha;
			visible = true;
		} else if (effect == 0x07) { // L_FADEBG
			effect = 1;
		} else if (effect == 0x09) { // SC_FRONT
			// Effect 10 keeps the foreground blending at a fixed half strength once the fade-in
			// frame has passed.
			effect = 10;
		}
		if (tweening != 0) {
			tweening = 0;
			posX = endX;
			posY = endY;
		}
	}

	/*
	 * Scan through all pixels, averaging RGB.
	 */
	private void toGrayscale() {
		int i;
		int pixel;
		int gray;

		// convert to grayscale

		for (i = 0; i < pixelCount; i++) {
			pixel = pixels[i];
			// Takes an unweighted average and keeps alpha; for example, 0xFF306090 becomes
			// 0xFF606060.
			gray = ((pixel & 0xFF0000) >> 16);
			gray += ((pixel & 0x00FF00) >> 8);
			gray += (pixel & 0x0000FF);
			gray /= 3;
			pixels[i] = (pixel & 0xFF000000) | (gray << 16) | (gray << 8) | gray;
		}
	}

	/*
	 * Draw rectangular frame buffer on screen, with transparency while fading or color keyed.
	 */
	void paint(Graphics canvas) {
		if (visible) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(canvas);
			// Fades and color keys rely on the alpha byte, so drawPixels is asked to honour
			// transparency in those cases.
			boolean transparent = effect == 2 || effect == 3 || hasColorKey;
			if (buffered) {
				directGraphics.drawPixels(savedPixels, transparent, 0, bufferWidth,
					posX, posY, bufferWidth, bufferHeight, 0, 8888);
			} else {
				directGraphics.drawPixels(pixels, transparent, 0, bufferWidth,
					posX, posY, bufferWidth, bufferHeight, 0, 8888);
			}
		}
	}

	/*
	 * Render children into the frame buffer, apply fade alpha and build the dimmed copy.
	 */
	void prepare() {
		int i;
		int pixel;

		if (visible) {
			// Children are composited into this layer's buffer before its own fade is applied.
			for (i = 0; i < childCount; i++) // pre-render recursively.
			{
				if (children[i] != null)
					children[i].drawTo(this);
			}

			updateTween(); // update tweening effects.

			boolean fade = false;
			int level = 0;
			if (2 == effect) { // fade in.

				level = ScriptPlayer.fadeAlpha;
				fade = true;
			} else if (effect == 3) { // fade out.

				level = 255 - ScriptPlayer.fadeAlpha;
				fade = true;
			}

			if (fade) {
				int discreteAlpha = level << 24;

				// Keyed pixels, 0x00FF00FF, never equal 0xFF00FF once the alpha byte is counted,
				// so this test compares the whole ARGB value; pixels that match keep alpha 0 and
				// stay transparent.
				if (hasColorKey) { // skip pixels used for transparency.
					for (i = 0; i < pixelCount; ++i) {
						int color = pixels[i];
						if (color != 0xFF00FF) {
							pixels[i] = (color & 0xFFFFFF) | discreteAlpha;
						}
					}
				} else // apply alpha across all pixels.
				{
					for (i = 0; i < pixelCount; ++i) {
						pixel = pixels[i];
						pixels[i] = (pixel & 0xFFFFFF) | discreteAlpha;
					}
				}
			}
			if (buffered) {
				for (i = 0; i < pixelCount; ++i) {
					pixel = pixels[i];
					// Each channel is scaled by alpha/256 into an opaque copy; for example, 200 at
					// alpha 128 becomes 100.
					int red = ((pixel & 0xFF0000) >> 16) * alpha >> 8;
					int green = ((pixel & 0xFF00) >> 8) * alpha >> 8;
					int blue = (pixel & 0xFF) * alpha >> 8;
					savedPixels[i] = 0xFF000000 | (red << 16) | (green << 8) | blue;
				}
			}
		}
	}

	/*
	 * Draw rectangular frame buffer on another buffer.
	 */
	void drawTo(Layer target) {
		int pixel;
		int overflowBottom, overflowRight;
		int targetPixel, currentPixel;
		int brightness, mix1;
		int i;
		int row, col;
		int screenX, screenY;
		boolean isGround;

		if (visible) {
			isGround = false;
			// Scrolling layers of kind 0 or 2 refill their whole buffer from the 64x64 scroll
			// buffer, wrapping with mask 63. startX advances by scrollStep on every draw; for
			// example, startX 3 makes column 0 read source column 61.
			if ((effect == 6 || effect == 9 || effect == 10) &&
				(kind == 0 || kind == 2)) { // fill from scrolling buffer

				int[] srcPixels = ScriptPlayer.app.scrollBuffer;
				int srcMask = 63;
				isGround = true;

				startX += scrollStep;

				for (row = 0; row < bufferHeight; row++) {
					int sy = (row & srcMask) * 64;
					int dy = row * bufferWidth;
					for (col = 0; col < bufferWidth; col++)
						pixels[dy + col] = srcPixels[sy + ((col - startX) & srcMask)];
				}
			} else { // Draw children recursively.
				for (i = 0; i < childCount; i++) {
					if (children[i] != null)
						children[i].drawTo(this);
				}
			}

			updateTween();

			// calculate src and dst clipping rectangles

			int dy1 = 0;
			int dy2 = bufferHeight;
			int dx1 = 0;
			int dx2 = bufferWidth;

			screenX = x + posX;
			screenY = y + posY;

			// As with L_MOVE, coordinates beyond the target's size are read as negative
			// wrap-around values.
			if (screenX > target.bufferWidth)
				screenX -= 256;
			if (screenY > target.bufferHeight)
				screenY -= 256;

			// Clips the source rows and columns to the target's clip rectangle. For example,
			// screenY -5 with clipTop 0 starts at source row 5.
			if (screenY < target.clipTop)
				dy1 -= (screenY - target.clipTop);
			if ((overflowBottom = dy2 + screenY - target.clipBottom) > 0)
				dy2 -= overflowBottom;
			if (screenX < target.clipLeft)
				dx1 -= (screenX - target.clipLeft);
			if ((overflowRight = dx2 + screenX - target.clipRight) > 0)
				dx2 -= overflowRight;

			// calculate transparency

			boolean alphaOverlay = false;
			boolean alphaAdd = false;
			int targetStrength = 0;
			int srcStrength = 0;
			// The fade strengths add up to 256, so the source and target weights always sum to one
			// whole; for example, fadeAlpha 64 gives source 64 and target 192.
			if (effect == 2) { // fade in.
				srcStrength = ScriptPlayer.fadeAlpha;
				targetStrength = 256 - srcStrength;
				alphaOverlay = true;
			} else if (effect == 3) { // fade out.
				targetStrength = ScriptPlayer.fadeAlpha;
				srcStrength = 256 - targetStrength;
				alphaOverlay = true;
			} else if (effect == 9) { // SC_FRONT
				srcStrength = ScriptPlayer.fadeAlpha >> 1;
				alphaAdd = true;
			} else if (effect == 10) {
				srcStrength = 128;
				alphaAdd = true;
			}

			// blend source pixels into target

			for (row = dy1; row < dy2; row++) {
				pixel = row * bufferWidth;
				int ty = (screenY + row) * target.bufferWidth + screenX;
				if (alphaOverlay) { // fade in/out.
					for (col = dx1; col < dx2; col++) {
						currentPixel = pixels[pixel + col];
						// Pixels with zero alpha, such as keyed pixels, are left out of the blend.
						if ((currentPixel & 0xFF000000) != 0) {
							targetPixel = target.pixels[ty + col];
							target.pixels[ty + col] = 0xFF000000 |
								(((currentPixel & 0xFF0000) * srcStrength) +
									((targetPixel & 0xFF0000) * targetStrength) >> 8) & 0xFF0000 |
								((((currentPixel & 0x00FF00) * srcStrength) +
									((targetPixel & 0x00FF00) * targetStrength) >> 8) & 0x00FF00) |
								((((currentPixel & 0x0000FF) * srcStrength) +
									((targetPixel & 0x0000FF) * targetStrength) >> 8) & 0x0000FF);
						}
					}
				} else if (effect == 6 && kind == 1) { // blend by source alpha.
					for (col = dx1; col < dx2; col++) {
						currentPixel = pixels[pixel + col];
						if ((currentPixel & 0xFF000000) != 0) {
							targetPixel = target.pixels[ty + col];
							// Each channel is weighted by the source pixel's own alpha byte
							// against the target.
							brightness = (currentPixel & 0xFF000000) >>> 24;
							mix1 = 255 - brightness;
							int alpha = ((targetPixel & 0xFF000000) > 0) ? (brightness << 24) : 0xFF000000;
							target.pixels[ty + col] = alpha |
								(((currentPixel & 0xFF0000) * brightness) +
									((targetPixel & 0xFF0000) * mix1) >>
									8) & 0xFF0000 |
								((((currentPixel & 0x00FF00) * brightness) +
									((targetPixel & 0x00FF00) * mix1) >>
									8) & 0x00FF00) |
								((((currentPixel & 0x0000FF) * brightness) +
									((targetPixel & 0x0000FF) * mix1) >>
									8) & 0x0000FF);
						}
					}
				} else if (alphaAdd) { // SC_FRONT, source alpha plus strength:
					for (col = dx1; col < dx2; col++) {
						currentPixel = pixels[pixel + col];
						// Adds the source alpha to the strength. At 319 or more the source pixel
						// replaces the target, from 192 to 318 it blends with weight (b-192)*2,
						// and below 192 the pixel is skipped. For example, alpha 100 plus 128
						// gives 228, a weight of 72.
						brightness = ((currentPixel & 0xFF000000) >>> 24) + srcStrength;
						if (brightness >= 319) { // fully opaque.
							target.pixels[ty + col] = currentPixel;
						} else if (brightness >= 192) { // partly transparent.
							targetPixel = target.pixels[ty + col];
							brightness -= 192;
							brightness <<= 1;
							mix1 = 255 - brightness;
							target.pixels[ty + col] = 0xFF000000 |
								(((currentPixel & 0xFF0000) * brightness) +
									((targetPixel & 0xFF0000) * mix1) >>
									8) & 0xFF0000 |
								((((currentPixel & 0x00FF00) * brightness) +
									((targetPixel & 0x00FF00) * mix1) >>
									8) & 0x00FF00) |
								((((currentPixel & 0x0000FF) * brightness) +
									((targetPixel & 0x0000FF) * mix1) >>
									8) & 0x0000FF);
						}
					}
				} else if (isGround) { // Copy all pixels.
					// A refilled scroll buffer is fully defined, so it is copied without any alpha
					// test.
					for (col = dx1; col < dx2; col++) {
						target.pixels[ty + col] = pixels[pixel + col];
					}
				} else { // Copy pixels with non-zero alpha.
					for (col = dx1; col < dx2; col++) {
						currentPixel = pixels[pixel + col];
						if ((currentPixel & 0xFF000000) != 0) {
							target.pixels[ty + col] = currentPixel;
						}
					}
				}
			}
			if (effect == 8) { // L_LEAVES
				posX += bufferWidth;
				// Each draw moves the layer right by its own width. Past the target's width it
				// wraps back to the left with 0 to 7 pixels of random jitter and drops one row;
				// once it would pass the bottom, the layer hides.
				if (posX > target.width) {
					posX -= (target.width + bufferWidth + (GameContext.randomInt() & 7));
					posY += bufferHeight;
					if (posY + bufferHeight > target.height) {
						visible = false;
					}
				}
			}
		}
	}

	/**
	 * x, y, width and height are the bounds set by the parent; posX and posY place the buffer
	 * within them; the four clip fields bound drawing inside the buffer.
	 */
	private int x, y, width, height, posX, posY,
		align, bufferWidth, bufferHeight, pixelCount, firstItem,
		clipLeft, clipRight, clipTop, clipBottom, fillColor, borderColor;
	private int[] pixels, savedPixels;
	private boolean visible, buffered, hasColorKey, hasLayer;
	/**
	 * effect holds the active mode code: 0 hidden, 1 shown, 2 and 3 fade in and out, 4 to 10 other
	 * transitions and scroll modes. startX, startY, endX and endY hold tween positions, but also
	 * fade colors, and startX also holds the scroll offset.
	 */
	private int effect, kind, scrollStep, tweening,
		startX, startY, endX, endY,
		startAlpha, endAlpha, alpha, rectX, rectY, rectWidth, rectHeight;
	/**
	 * Each array holds R, G and B channels in 8.8 fixed point.
	 */
	private int[] colorFrom = new int[3], colorTo = new int[3],
		colorStep = new int[3], colorCurrent = new int[3];

	/**
	 * Slot i holds the child with id i+1, and slots stay null until getChild first creates them.
	 */
	Layer[] children;
	int childCount;
}
