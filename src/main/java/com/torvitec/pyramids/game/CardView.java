/*
 * Holds one card's model, resting position, tint and drag flag, plus an optional animation that
 * overrides position and color while drawing. The setters replace the resting state at once and,
 * when asked, start an animation from the old value to the new. The draw getters read the
 * animation and drop it once finished, after which they return the resting values; isAnimating
 * stays true until one of them sees it finish.
 */
package com.torvitec.pyramids.game;

import com.torvitec.pyramids.game.model.Card;

public class CardView {

    private Position position;

    private Position.Animation animation;

    private Card card;
    private boolean removed;
    private boolean draging = false;
    /**
     * -1 is 0xFFFFFFFF, opaque white, so every color channel renders at 1.
     */
    private int color = -1;

    CardView(Card card) {
        this.card = card;
    }

    CardView(Card card, float x, float y, float angle) {
        this.card = card;
        setPosition(new CardPosition(x, y, angle));
    }

    CardView(Card card, float x, float y, float width, float height) {
        this.card = card;
        setPosition(new CardPosition(x, y, width, height));
    }

    CardView(Card card, Position position) {
        this.card = card;
        setPosition(position);
    }

    public void setPosition(Position newPosition) {
        setPosition(newPosition, false);
    }

    /**
     * A running animation is kept when animate is false and still drives the draw position until
     * it finishes.
     */
    public void setPosition(Position newPosition, boolean animate) {
        if (animate)
            animation = new Position.TranslateAnimation(position, newPosition);

        this.position = newPosition;
    }

    /**
     * Настраивает анимацию плавного перемещения карты
     */
    public void setPosition(Position newPosition, boolean animate, long duration, long delay) {
        if (animate)
            animation = new Position.TranslateAnimation(position, newPosition, duration, delay);
        this.position = newPosition;
    }

    /**
     * Also makes the stored color the target, so drawing ends on it once the animation is dropped.
     */
    public void setPositionAndColorAnimated(Position p, int color) {
        animation = new Position.TranslateAnimation(position, p, this.color, color);
        position = p;
        this.color = color;
    }

    public void blink(int times, int color) {
        blink(times, color, 300);
    }

    public void blink(int times, int color, long time) {
        // Only the animation changes; the resting position and color stay as they are.
        animation = new Position.BlinkAnimation(position, -1, times, time, color);
    }

    public boolean isAnimating() {
        return animation != null;
    }

    /**
     * CardPainter calls this before getDrawColor, so on the finishing frame the color comes from
     * the color field.
     */
    public Position getDrawPosition() {
        if (animation != null) {
            Position result = animation.getCurrentPosition();
            if (animation.isFinished()) {
                animation = null;
            }
            return result;
        }
        return position;
    }

    public Position getPosition() {
        return position;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getDrawColor() {
        if (animation != null) {
            int result = animation.getCurrentColor();
            if (animation.isFinished()) {
                animation = null;
            }
            return result;
        }
        return color;
    }


    public void setCard(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    @Override
    public String toString() {
        return card.toString();
    }

    public boolean isDraging() {
        return draging;
    }

    public void setDraging(boolean draging) {
        this.draging = draging;
    }


}
