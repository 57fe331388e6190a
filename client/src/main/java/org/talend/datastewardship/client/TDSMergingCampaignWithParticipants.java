package org.talend.datastewardship.client;

/**
 * A campaign with its participants: {"campaign": {...}, "participants": {state: [userName, ...]}}.
 * The participants are kept as a property.
 */
public class TDSMergingCampaignWithParticipants extends TDSJsonBean {

    private TDSMergingCampaign campaign;

    public TDSMergingCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(TDSMergingCampaign campaign) {
        this.campaign = campaign;
    }
}
