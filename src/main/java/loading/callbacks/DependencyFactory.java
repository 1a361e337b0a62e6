package loading.callbacks;

import appversion.AppVersionUseCase;

import authtoken.AuthTokenUseCase;

import config.ConfigurationSource;

import javax.inject.Provider;

import primaryprofile.PrimaryProfileUseCase;

import profilelist.ProfileListUseCase;

import udid.UdidUseCase;

import userdata.UserDataUseCase;

/** Builds a {@link LoadingViewModel} from its injected dependencies. */
public final class DependencyFactory implements Provider {

    /**
     * Field names follow constructor argument position, not declaration order. seventhProvider is
     * the seventh argument, even though it is declared second.
     */
    public final Provider<ConfigurationSource> firstProvider;
    public final Provider<PrimaryProfileUseCase> seventhProvider;
    public final Provider<AppVersionUseCase> secondProvider;
    public final Provider<AuthTokenUseCase> thirdProvider;
    public final Provider<UdidUseCase> sixthProvider;
    public final Provider<UserDataUseCase> fourthProvider;
    public final Provider<ProfileListUseCase> fifthProvider;

    public DependencyFactory(Provider<ConfigurationSource> configurationSource, Provider<AppVersionUseCase> appVersionUseCaseProvider, Provider<AuthTokenUseCase> authTokenUseCaseProvider, Provider<UserDataUseCase> userDataUseCaseProvider, Provider<ProfileListUseCase> profileListUseCaseProvider, Provider<UdidUseCase> uDIDUseCaseProvider, Provider<PrimaryProfileUseCase> primaryProfileUseCaseProvider) {
        this.firstProvider = configurationSource;
        this.secondProvider = appVersionUseCaseProvider;
        this.thirdProvider = authTokenUseCaseProvider;
        this.fourthProvider = userDataUseCaseProvider;
        this.fifthProvider = profileListUseCaseProvider;
        this.sixthProvider = uDIDUseCaseProvider;
        this.seventhProvider = primaryProfileUseCaseProvider;
    }

    @Override
    public Object get() {
        // Every call builds a new LoadingViewModel and pulls a value from each provider. The
        // argument order must match LoadingViewModel's constructor, because swapping two providers
        // changes which dependency each parameter receives.
        return new LoadingViewModel(this.firstProvider.get(), this.secondProvider.get(), this.thirdProvider.get(), this.fourthProvider.get(), this.fifthProvider.get(), this.sixthProvider.get(), this.seventhProvider.get());
    }
}
