// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): the content of a game request.
package com.facebook.share.model;

/**
 * Unlike the SDK's class, this one is not Parcelable, implements no ShareModel and has no
 * recipients, filters, data or suggestions.
 */
public final class GameRequestContent {
    public enum ActionType { SEND, ASKFOR, TURN }

    private final String to, title, message, objectId;
    private final ActionType actionType;
    private GameRequestContent(Builder b) { to = b.to; title = b.title; message = b.message; objectId = b.objectId; actionType = b.actionType; }
    public String getTo() { return to; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getObjectId() { return objectId; }
    public ActionType getActionType() { return actionType; }
    @Override public String toString() { return "GameRequestContent(" + to + ", " + actionType + ", " + objectId + ", " + title + ", " + message + ")"; }

    public static class Builder {
        private String to, title, message, objectId;
        private ActionType actionType;
        public Builder setTo(String v) { to = v; return this; }
        public Builder setTitle(String v) { title = v; return this; }
        public Builder setMessage(String v) { message = v; return this; }
        public Builder setObjectId(String v) { objectId = v; return this; }
        public Builder setActionType(ActionType v) { actionType = v; return this; }
        public GameRequestContent build() { return new GameRequestContent(this); }
    }
}
