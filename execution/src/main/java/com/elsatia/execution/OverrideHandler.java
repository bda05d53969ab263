/*
 * Declares hooks that take a loaded configuration object and return an overridden version of it.
 * The objects covered are connection settings, operations, profiles, maps, cross-reference tables
 * and trading partners. It also declares lookups for PGP and process property overrides, most of
 * them keyed by component id.
 */
package com.elsatia.execution;

import com.elsatia.connector.ExecutionTimeConnectionOverrides;
import com.elsatia.dataparser.DataParser;
import com.elsatia.model.crossref.CrossRefTable;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.OverrideProfileType;
import com.elsatia.model.platform.ProfileExtension;
import com.elsatia.model.tpcommoptions.TradingPartnerCommunicationOptions;
import com.elsatia.model.tradingpartner.TradingPartner;
import com.elsatia.transform.TransformConfiguration;
import com.elsatia.transform.function.FunctionLoader;
import com.elsatia.transform.profile.ProfileGraph;

import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;

public interface OverrideHandler {
    Object applySettingsOverrides(Object settings, String componentId, JAXBContext jaxbContext, Component component, ExecutionTimeConnectionOverrides connectionOverrides);

    /**
     * The two operations overloads differ only in the Component argument, which this one does not
     * take.
     */
    Object applyOperationsOverrides(String connectorType, Object operation, String componentId, JAXBContext jaxbContext);

    Object applyOperationsOverrides(String connectorType, Object operation, String componentId, JAXBContext jaxbContext, Component component);

    ProfileExtension findProfileExtension(String componentId, String profileId, OverrideProfileType profileType);

    /**
     * Has no return value, so its effect can come only through its arguments or other state.
     */
    void overrideMap(TransformConfiguration transformConfig, FunctionLoader functionLoader, ProfileGraph sourceProfile, Map<String, Integer> sourceKeys, String sourceProfileId, ProfileGraph destinationProfile, Map<String, Integer> destinationKeys, String destinationProfileId, String mapId, String processId, String componentId);

    /**
     * Returns a String-to-Integer map of the same type that overrideMap receives as sourceKeys and
     * destinationKeys.
     */
    Map<String, Integer> overrideProfile(ProfileGraph profile, ProfileExtension extension, DataParser parser);

    CrossRefTable applyCrossRefOverrides(CrossRefTable table, String componentId, Component component);

    String getPGPOverrides(String componentId);

    /**
     * Takes no component id, unlike getDefinedProcessPropertyOverrides, which returns a String map
     * for a given component.
     */
    Properties getOverrideProcessProperties();

    Map<String, String> getDefinedProcessPropertyOverrides(String componentId);

    TradingPartner applyPartnerOverrides(TradingPartner tp, String componentId, Component component, JAXBContext jaxbContext);

    TradingPartnerCommunicationOptions applyPartnerSharedCommOverrides(TradingPartnerCommunicationOptions options, String componentId, Component component, JAXBContext jaxbContext);
}
